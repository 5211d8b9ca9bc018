package com.tm.mms.TeleMessageClientApp.model;

public interface IModelChangedObserver {
    void onModelChanged(Model model, boolean dataChanged);
}
