/*
 * Base for tasks that tracks running and canceled state and the last result; subclasses report
 * through taskComplete, which stores the result and then notifies the delegate.
 */
package com.zenmerix.connect.internal.util;

import com.zenmerix.connect.model.IMCResult;

public abstract class MCTask
{
    private IMCTaskDelegate delegate;
    private boolean running = false;
    private boolean canceled = false;
    private IMCResult result;


    public MCTask(IMCTaskDelegate delegate)
    {
        this.delegate = delegate;
    }

    public boolean start()
    {
        if(running)
        {
            return false;
        }

        result = null;
        running = true;
        canceled = false;

        return true;
    }

    /**
     * Succeeds only while running and not yet canceled, and drops any stored result.
     */
    public boolean cancel()
    {
        if(!running)
        {
            return false;
        }

        if(canceled)
        {
            return false;
        }

        result = null;
        running = false;
        canceled = true;

        return true;
    }

    /**
     * Flags and result are set before the delegate call, so the callback already sees the finished
     * state.
     */
    protected void taskComplete(IMCResult result)
    {
        this.result = result;
        running = false;
        canceled = false;

        delegate.onTaskComplete(result);
    }

    public boolean isRunning()
    {
        return running;
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    public IMCResult getResult()
    {
        return result;
    }

}
