package com.valtano.base;

/**
 * This is the base class (interface) of a form that is returned from getForm()
 * To get the desired functionality, this interface should be implemented
 * through multiple-inheritance from a class that has the desired F1/Help
 * functionality (e.g. one of the Xxxxxxx2ActionForm classes)
 */

public interface BaseForm {

    /**
     * This is the sole method of the interface. Help behavior comes from the class that implements
     * it.
     */
    public void setEditor(AppEditor editor);
}
