package com.midevo.flix.util;

/**
 * A convenience class for keeping track of several boolean values
 * from different clients, and getting a result depending on all
 * of the clients' boolean values.
 * All methods are thread safe unless noted otherwise in the method
 * specific documentation.
 */
public class SharedBoolean {
	private int mNbrClients;
	private final int mMode;
	private Object[] mClients;
	private boolean[] mValues;

	/**
	 * Constructs a new instance with the specified mode operandi.
	 *
	 * @param mode The mode that will be used to determine the value
	 * of the boolean.
	 *
	 * @see #OR
	 * @see #AND
	 */
	public SharedBoolean(final int mode) {
		this(mode, 4);
	}

	/**
	 * Constructs a new instance with the specified initial capacity, and
	 * the specified mode operandi.
	 *
	 * @param mode The mode that will be used to determine the value
	 * of the boolean.
	 * @param capacity The initial capacity (i.e. number of clients).
	 *
	 * @see #OR
	 * @see #AND
	 */
	private SharedBoolean(final int mode, final int capacity) {
		mMode = mode;
		mClients = new Object[capacity];
		mValues = new boolean[capacity];
	}

	/**
	 * Gets the resulting boolean value.
	 *
	 * @return The boolean value, or if no clients exist, false.
	 */
	public synchronized boolean get() {
		// With no clients, AND gives true, which differs from the "false" in the javadoc; unknown
		// modes always give false.
		boolean result = true;
		switch(mMode) {
			case OR:
				result = false;
				for (int i = 0; i < mNbrClients; i++) {
					if(mValues[i]) {
						result = true;
						break;
					}
				}
				break;
			case AND:
				for (int i = 0; i < mNbrClients; i++) {
					if(!mValues[i]) {
						result = false;
						break;
					}
				}
				break;
			default:
				result = false;
		}
		return result;
	}

	/**
	 * Sets the boolean value for a particular client. If the client doesn't
	 * exist, a new client entry is created and the value set. The returned
	 * value is the resulting value of all the clients' values.
	 *
	 * @param client The client to set the boolean value for.
	 * @param value The boolean value.
	 *
	 * @return The new resulting value of all clients' values.
	 */
	public synchronized boolean set(final Object client, final boolean value) {
		boolean result = true;

		for (int i = 0; i < mNbrClients; i++) {
			// Clients match by identity or equals, so null is a valid client key that is equal
			// only to null.
			if (client == mClients[i]
					|| (client != null && client.equals(mClients[i]))) {
				mValues[i] = value;
				result = get();
				return result;
			}
		}
		ensureCapacity(mNbrClients + 1);
		mClients[mNbrClients] = client;
		mValues[mNbrClients] = value;
		mNbrClients++;
		result = get();

		return result;
	}

	private synchronized void ensureCapacity(final int newCapacity) {
		final int currentCapacity = mClients.length;
		if(newCapacity > currentCapacity) {
			// Grows by about 1.5x plus 3, e.g. 4 -> 9 -> 16, so each new client rarely needs a
			// reallocation.
			final int max = Math.max(newCapacity,
					currentCapacity * 3 / 2 + 3);
			final Object[] tempClients = mClients;
			final boolean[] tempValues = mValues;
			mClients = new Object[max];
			mValues = new boolean[max];
			System.arraycopy(tempClients, 0, mClients, 0, mNbrClients);
			System.arraycopy(tempValues, 0, mValues, 0, mNbrClients);
		}
	}

	/** And mode operandi. */
	public static final int AND = 1;
	/** Or mode operandi. */
	public static final int OR = 0;
}
