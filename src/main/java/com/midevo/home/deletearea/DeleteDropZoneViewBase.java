package com.midevo.home.deletearea;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.home.R;

/**
 * A basic base class for all components that are presented in the delete area
 * mode. The component contains a drop zone where the
 * items can be dropped.
 */
public abstract class DeleteDropZoneViewBase extends Component {

    /**
     * The child that acts as the drop target; subclasses size and place it.
     */
    protected final Component mDropZone;

    public DeleteDropZoneViewBase(Scene scene) {
        super(scene);
        mDropZone = new Component(scene);
        mDropZone.setId(R.id.delete_area_dropzone);
        setId(R.id.delete_area_container);
        addChild(mDropZone);
    }

    public Component getDropZone() {
        return mDropZone;
    }

    /**
     * Does nothing by default; subclasses recompute sizes here.
     */
    public void updateConfiguration() {
    }

}
