/*
 * Fetches minimum app versions from a server with a Volley GET and passes the parsed Version to a
 * listener. getMinimumVersion shows a progress dialog the user cannot cancel, checks connectivity,
 * then builds a new request queue for one JSON request. On success, Gson maps the body into
 * MinVersionResponse. On error, a message is picked from the error class or the HTTP status and
 * shown as a toast. The no-network path and the error path give the listener null.
 */
package com.pelvania.inovacemini.network.version;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.pelvania.inovacemini.common.constants.AppConstants;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.network.NetworkConstants;
import com.pelvania.inovacemini.network.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GETMinVersion {

    /**
     * The result arrives later through listener, not as a return value; the dialog is shown before
     * any check, so context must be able to display one.
     */
    public void getMinimumVersion(final Context context, final MinimumVersionResponseListener listener) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please Wait...");
        // Not cancelable, so only the dismiss calls in the paths below remove the dialog.
        progressDialog.setCancelable(false);
        progressDialog.show();

        //checking Internet connection availability
        if(!NetworkUtil.isConnectionAvailable(context)) {
            // No queue exists yet on this path, so there is nothing to stop; the listener gets
            // null before the dialog is dismissed and the toast shown.
            listener.onMinimumVersionResponse(null);
            progressDialog.dismiss();
            ToastUtil.showErrorToast(context, "No Network Connection");
            return;
        }

        String url = NetworkConstants.getMinVersionUrl();
        LogUtil.debugLog("ATTENDANCE APP", "URL: " + url);

        // A new request queue is built on every call and stopped once its one request is answered.
        final RequestQueue queue = Volley.newRequestQueue(context);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Stops the queue's dispatcher threads, since this queue serves only this
                        // single request.
                        queue.stop();
                        LogUtil.debugLog("ATTENDANCE APP Login", response.toString());

                        //changing Raw network response to Object
                        Gson gson = new Gson();
                        // Only the top-level version key is mapped, and other keys are ignored.
                        // For example, {"version":{"TipsoiLite":"2"}} yields a Version with
                        // TipsoiLite set to "2" and every other field null.
                        MinVersionResponse minVersionResponse = gson.fromJson(response.toString(), MinVersionResponse.class);


                        // A body with no version key leaves the field null, and the listener
                        // receives null.
                        if(minVersionResponse.version == null) {
                            listener.onMinimumVersionResponse(null);
                        } else {
                            listener.onMinimumVersionResponse(minVersionResponse.version);
                        }
                        // Dismissed only after the listener returns, so the dialog is still
                        // showing while the listener runs.
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Default message, kept when none of the error classes or statuses below
                        // match.
                        String errorString = "Something went wrong. Please try again later.";
                        // Null when no HTTP response arrived, as with a timeout or a failed
                        // connection; otherwise it holds the status code and body.
                        NetworkResponse response = error.networkResponse;
                        queue.stop();
                        progressDialog.dismiss();

                        if (response == null) {
                            // Exact class comparison, so a subclass of these error types keeps the
                            // default message.
                            if (error.getClass().equals(TimeoutError.class)) {
                                // Show timeout error message
                                errorString = "Request timeout";
                            } else if (error.getClass().equals(NoConnectionError.class)) {
                                errorString = "Failed to connect server";
                            }
                        } else {
                            // Decodes the body with the platform's default charset.
                            String result = new String(response.data);
                            // The body must be JSON holding both status and message strings. If
                            // either key is missing, getString throws and the switch is skipped,
                            // so even a 404 keeps the default message.
                            try {
                                JSONObject responseObject = new JSONObject(result);
                                String status = responseObject.getString("status");
                                String message = responseObject.getString("message");

                                LogUtil.errorLog("Error Status", status);
                                LogUtil.errorLog("Error Message", message);

                                // Only 400, 401, 404 and 500 have their own text; any other
                                // status, such as 403, keeps the default.
                                switch (response.statusCode) {
                                    case 404:
                                        errorString = "Resource not found";
                                        break;
                                    case 401:
                                        errorString = "Please login again";
                                        break;
                                    case 400:
                                        errorString = "Invalid User ID";
                                        break;
                                    case 500:
                                        errorString = "Internal server error";
                                        break;
                                }
                            } catch (JSONException e) {
                                //Handle a malformed json response
                                if (AppConstants.DEBUG) {
                                    // Printed only when AppConstants.DEBUG is set; the toast and
                                    // the listener call below still run.
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The dialog has already been dismissed by the time the toast appears and
                        // the listener gets null.
                        ToastUtil.showErrorToast(context, errorString);
                        listener.onMinimumVersionResponse(null);
                    }
                }
        );
        //adding request to queue
        queue.add(jsObjRequest);
    }

}
