package com.motorola.actioncore.screenawareness;

import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.motorola.actioncore.helper.GsonHelper;
import com.motorola.actioncore.screenawareness.common.RawDataFunctionCallbackResult;

/**
 * A callback that is registered by requesting a raw data function.
 *
 * <p>
 *
 * This can be used as the callback mechanism to retrieve the results from the raw data function.
 *
 * <p>
 *
 * The sub class must extends this class and override the
 * {@link #callbackRequestRawDataFunction(RawDataFunctionCallbackResult)},
 * {@link #callbackRequestRawDataFunction(String)} methods to retrieve the respective data structure.
 */
public abstract class MotoRawDataFunctionCallback {

    /**
     * Service results arrive on a binder thread, so both overridable methods run off the main
     * thread.
     */
    private IRawDataFunctionCallback mCallback = new IRawDataFunctionCallback.Stub() {
        @Override
        public void callbackRequestRawDataFunction(String jsonZippedString) {
            // The service sends the JSON compressed; it is unzipped before either override sees
            // it.
            String json = DeflaterUtils.unzipString(jsonZippedString);
            // The String overload acts as a gate. Returning false skips parsing and the object
            // overload entirely.
            if (MotoRawDataFunctionCallback.this.callbackRequestRawDataFunction(json)) {
                RawDataFunctionCallbackResult obj = null;
                try {
                    obj = GsonHelper.fromJson(json, RawDataFunctionCallbackResult.class);
                } catch (JsonSyntaxException e) {
                    Log.d("MotoRawDataFunctionCallback", "failed to parse json string", e);
                }
                MotoRawDataFunctionCallback.this.callbackRequestRawDataFunction(obj);
            }
        }
    };

    // Returns internal stub to be able to pass it to the service
    IRawDataFunctionCallback getRawDataFunctionCallbackImpl() {
        // The same stub is returned every time, so one callback object keeps a single binder
        // identity across requests.
        return mCallback;
    }

    /**
     * See {@link #callbackRequestRawDataFunction(String)}
     *
     * @param callbackResult Object that holds the possible callback result types.
     */
    public void callbackRequestRawDataFunction(RawDataFunctionCallbackResult callbackResult) {
    }

    /**
     * This method receives the result of a raw data function request.
     *
     * <p>
     *
     * Subclasses override this method to receive raw data function results.
     *
     * @param json Json formatted string that holds the results.
     * @return true to also parse the results and pass them to
     *         {@link #callbackRequestRawDataFunction(RawDataFunctionCallbackResult)}.
     */
    public boolean callbackRequestRawDataFunction(String json) {
        return true;
    }
}
