/*
 * Requests runtime permissions through ActivityCompat on the host's activity and reports one
 * granted flag per result to every registered listener. The constructor installs this object as
 * the host's permission listener, so the host's results arrive in handlePermissionResult.
 */
package su.j2e.af.platform.permission;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import su.j2e.af.core.Registry;
import su.j2e.af.func.Result;

public class PermissionRequesterImpl implements PermissionRequester, PermissionRequester.PermissionHost.PermissionResultListener {
    private final PermissionHost host;
    private final Registry<ResultListener> listeners = Registry.create();

    public PermissionRequesterImpl(PermissionHost host) {
        this.host = host;
        host.setPermissionListener(this);
    }

    @Override
    public Result<ResultListener> addResultListener(ResultListener listener) {
        return listeners.add(listener);
    }

    @Override
    public void requestPermissions(int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(host.getActivity(), permissions, requestCode);
    }

    @Override
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted, which grants nothing.
        boolean granted = grantResults.length > 0;
        // The flag stays true only if every entry is PERMISSION_GRANTED, so {GRANTED, DENIED}
        // gives false.
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        for (ResultListener listener : listeners) {
            listener.onPermissionResult(requestCode, granted, permissions);
        }
    }
}
