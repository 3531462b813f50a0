package su.j2e.af.platform.permission;

import android.app.Activity;

import java.io.Serializable;

import su.j2e.af.func.Result;

/**
 * Requests runtime permissions and reports whether they were granted.
 */
public interface PermissionRequester {

    /**
     * Activity side: the activity to request through, and the permission results.
     */
    interface PermissionHost {

        interface PermissionResultListener {
            void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults);
        }

        Activity getActivity();

        /**
         * The requester sets itself here from its constructor to receive every permission result.
         */
        void setPermissionListener(PermissionResultListener listener);
    }

    /**
     * Every listener gets every result and must check the request code itself.
     */
    interface ResultListener {
        /**
         * @param granted true if every requested permission was granted
         * @param payload the requested permissions (a String[])
         */
        void onPermissionResult(int requestCode, boolean granted, Serializable payload);
    }

    Result<ResultListener> addResultListener(ResultListener listener);

    void requestPermissions(int requestCode, String[] permissions);
}
