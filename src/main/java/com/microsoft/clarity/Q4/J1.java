package com.microsoft.clarity.Q4;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

// Data binding of res/layout/item_transport_type_survey_option.xml, written by hand (the build has no
// binding generator). DataBinderMapperImpl builds it for a root tagged
// "layout/item_transport_type_survey_option_0"; the layout binds no variables.
public class J1 extends ViewDataBinding {
    private boolean dirty;

    public J1(DataBindingComponent component, View root) {
        super(component, root, 0);
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirty = false;
        }
    }
}
