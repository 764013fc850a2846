/*
 * Callback through which a finished task hands its result to its owner.
 */
package com.zenmerix.connect.internal.util;

import com.zenmerix.connect.model.IMCResult;

public interface IMCTaskDelegate
{
    void onTaskComplete(IMCResult result);
}
