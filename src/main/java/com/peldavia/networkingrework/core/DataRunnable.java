/*
 * Base for the polling runnables. Subclasses keep a run state and pack fetched data into a
 * Message, using the what codes and bundle keys from IDataRunner, then hand it to the shared
 * Handler. DataRunner posts the runnable to that same Handler, so run() and handleMessage both
 * execute on its one HandlerThread.
 */
package com.peldavia.networkingrework.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.peldavia.model.entities.Events;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import com.peldavia.pelletburner.datamodel.MenuField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public abstract class DataRunnable implements Runnable,IDataRunner
{
    /**
     * Holds the same array object as ControllerDataModel.controllerMenus until setMenus swaps in
     * another reference.
     */
    protected String[] menus = ControllerDataModel.controllerMenus;
    protected Handler handler;

    public DataRunnable(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * DataRunner's start, stop, pause and resume only read and write this value with the STATE_*
     * codes; the subclass's run decides what each state means.
     */
    abstract int getState();
    abstract void setState(int state);

    void setMenus(String[] menuCodes){
        this.menus = menuCodes;
    }

    //*******
    // HANDLER MESSAGE DISPATCH
    //*******
    void dispatchPaused()
    {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, DATA_TYPE_PAUSED);
        Message msg = Message.obtain(handler, MESSAGE_SUCCESS, null);
        msg.setData(bundle);

        // dispatchMessage calls handleMessage at once on the calling thread instead of queueing,
        // so the listener callback finishes before this returns; the paused bundle carries no
        // KEY_DATA.
        handler.dispatchMessage(msg);
    }

    void dispatchError(Exception e)
    {
        // Any exception other than an IOException keeps what at -1, and DataRunner's handler
        // switch has no case for it, so only IOExceptions reach onError there.
        Message msg = Message.obtain(handler, -1, null);
        if (e instanceof IOException)
            msg = Message.obtain(handler, MESSAGE_ERROR, null);
        handler.dispatchMessage(msg);
    }

    void dispatchOperation(ArrayList<MenuField> data)
    {
        Bundle bundle = new Bundle();
        // This ArrayList overload is tagged DATA_TYPE_SETUP and stored as parcelables, while the
        // HashMap overload below is tagged DATA_TYPE_OPERATION and stored as a Serializable.
        bundle.putParcelableArrayList(KEY_DATA, data);
        bundle.putInt(KEY_TYPE, DATA_TYPE_SETUP);
        Message msg = Message.obtain(handler, MESSAGE_SUCCESS, null);
        msg.setData(bundle);

        handler.dispatchMessage(msg);
    }

    void dispatchOperation(HashMap<String, String> data)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_DATA, data);
        bundle.putInt(KEY_TYPE, DATA_TYPE_OPERATION);
        Message msg = Message.obtain(handler, MESSAGE_SUCCESS, null);
        msg.setData(bundle);

        handler.dispatchMessage(msg);
    }

    void dispatchFront(HashMap<String, String> data)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_DATA, data);
        bundle.putInt(KEY_TYPE, DATA_TYPE_F11);
        Message msg = Message.obtain(handler, MESSAGE_SUCCESS, null);
        msg.setData(bundle);

        handler.dispatchMessage(msg);
    }

    void dispatchEvents(HashSet<Events> data)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_DATA, data);
        bundle.putInt(KEY_TYPE, DATA_TYPE_EVENTS);
        Message msg = Message.obtain(handler, MESSAGE_SUCCESS, null);
        msg.setData(bundle);

        handler.dispatchMessage(msg);
    }

    void dispatchinfo(ArrayList<Integer> list)
    {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(KEY_DATA, list);
        bundle.putInt(KEY_TYPE, DATA_TYPE_INFO);
        Message msg = Message.obtain(handler, MESSAGE_SUCCESS, null);
        msg.setData(bundle);

        handler.dispatchMessage(msg);
    }
}
