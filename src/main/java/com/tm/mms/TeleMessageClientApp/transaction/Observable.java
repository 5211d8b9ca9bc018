/*
 * Keeps a list of observers and calls each one's update with this object when notifyObservers
 * runs.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Something whose observers are told, through Observer.update, when it changes.
 */
public class Observable
{
    /**
     * The copy-on-write list lets observers attach or detach while notifyObservers is looping, and
     * addIfAbsent keeps each observer only once.
     */
    private final CopyOnWriteArrayList<Observer> mObservers = new CopyOnWriteArrayList<Observer>();

    public void attach(Observer observer)
    {
        mObservers.addIfAbsent(observer);
    }

    public void detach(Observer observer)
    {
        mObservers.remove(observer);
    }

    public void notifyObservers()
    {
        for (Observer observer : mObservers)
        {
            observer.update(this);
        }
    }
}
