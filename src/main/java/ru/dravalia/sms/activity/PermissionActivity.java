/*
 * Shows a permission screen instead of the subclass content while the required runtime permissions
 * are missing or, from KitKat on, the app is not the default SMS app. On that screen, onAllowClick
 * asks for what is missing. Then onPermissionResult or onResume calls proceedToHome, which starts
 * the home screen once. When both conditions hold, onCreate themes the activity from the stored
 * settings, creates the intent launcher returned by getComponent and calls initContent.
 * themeConfig is set only on that second path, and onResume uses it to tell the two apart.
 */
package ru.dravalia.sms.activity;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;

import ru.dravalia.sms.R;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.app.SettingsStore;
import ru.dravalia.sms.chat.PresenterFragment;

import su.j2e.af.app.BaseActivity;
import su.j2e.af.app.Threads;
import su.j2e.af.platform.intent.IntentFactory;
import su.j2e.af.platform.intent.IntentLauncher;
import su.j2e.af.platform.intent.IntentLauncherImpl;
import su.j2e.af.platform.permission.PermissionRequester;
import su.j2e.af.platform.permission.PermissionRequesterImpl;
import su.j2e.af.utils.ContextUtils;
import su.j2e.af.util.SmsUtils;

public abstract class PermissionActivity extends BaseActivity implements PresenterFragment.ComponentProvider {

    /**
     * One request code for the whole class, compared in onPermissionResult so that results for
     * other requests are ignored.
     */
    private static final int permsRequestCode = Threads.nextId();
    private PermissionRequester permissionRequester;
    private SettingsStore themeConfig;
    private TextView welcomeDescText;
    protected IntentLauncher permissionBridge;
    /**
     * Set on the first proceedToHome call, because both a granted result and onResume can call it;
     * without the flag the home screen could start twice.
     */
    private boolean navigated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        permissionRequester = new PermissionRequesterImpl(this);

        if (!ContextUtils.hasPermissions(this, App.requiredPermissions)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !SmsUtils.isDefaultSmsApp(this))) {
            setTheme(R.style.AppTheme);
            // Saved state is passed as null, so state from an earlier instance is not restored
            // onto the permission layout. permissionBridge stays null on this path, so
            // getComponent returns null.
            super.onCreate(null);

            setContentView(R.layout.z_perms);
            welcomeDescText = findViewById(R.id.welcome_desc_text);

            permissionRequester.addResultListener(this::onPermissionResult);

            final ObjectAnimator sunRotation = ObjectAnimator.ofFloat(findViewById(R.id.a_perms_sun), View.ROTATION, 0f, 360f);
            sunRotation.setDuration(20000);
            sunRotation.setInterpolator(new LinearInterpolator());
            sunRotation.setRepeatCount(ObjectAnimator.INFINITE);
            sunRotation.start();
        } else {
            themeConfig = App.getInstance().getSettings();
            applyTheme(themeConfig.getTheme());

            super.onCreate(savedInstanceState);
            permissionBridge = new IntentLauncherImpl(this, this::onNoAppFound);
            initContent(savedInstanceState);
        }
    }

    private void onPermissionResult(int requestCode, boolean granted, Serializable payload) {
        if (requestCode == permsRequestCode && granted) {
            proceedToHome();
        }
    }

    private void onNoAppFound(Intent intent, Integer requestCode) {
        Toast.makeText(this, R.string.af_no_apps_found, Toast.LENGTH_SHORT).show();
    }

    /**
     * initServices runs first so the home screen finds the store and settings built. finish comes
     * before startActivity so this screen leaves the back stack.
     */
    private void proceedToHome() {
        if (!navigated) {
            navigated = true;
            final App app = App.getInstance();
            app.initServices();
            finish();
            startActivity(
                    new Intent(this, AHome.class),
                    ActivityOptionsCompat.makeCustomAnimation(this, R.anim.perms_enter, R.anim.perms_exit).toBundle()
            );
        }
    }

    /**
     * The default-SMS request is made first, and runtime permissions only once that role is held
     * or below KitKat. The outcome of the default-SMS dialog is not reported here; onResume picks
     * it up when the user returns.
     */
    public void onAllowClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !SmsUtils.isDefaultSmsApp(this)) {
            // Default application request
            startActivity(IntentFactory.defaultSmsIntent(getPackageName()));
        } else {
            // Runtime permissions request
            permissionRequester.requestPermissions(permsRequestCode, App.requiredPermissions);
        }
    }

    public void onSettingsClick(View view) {
        startActivity(IntentFactory.appSettingsIntent(getPackageName()));
    }

    /**
     * Sets the base theme and then forces the primary and secondary overlays, so their attributes
     * win. From Lollipop on, the recents entry gets the app name, launcher icon and the resolved
     * colorPrimary; Android P takes the icon as a resource id, while older versions need a decoded
     * bitmap.
     */
    protected void applyTheme(SettingsStore.ThemeStyle theme) {
        setTheme(theme.appThemeRes);
        getTheme().applyStyle(theme.primaryStyleRes, true);
        getTheme().applyStyle(theme.secondaryStyleRes, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            int color = typedValue.data;

            String title = getString(R.string.app_name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setTaskDescription(new ActivityManager.TaskDescription( title, R.mipmap.ic_launcher, color));
            } else {
                @SuppressWarnings("deprecation")
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                @SuppressWarnings("deprecation")
                ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(title, icon, color);
                setTaskDescription(taskDescription);
                if (icon != null) icon.recycle();
            }
        }
    }

    /**
     * Runs again after the default-SMS dialog or the settings screen. On the content path
     * themeConfig is non-null and welcomeDescText is null, so nothing changes. On the permission
     * screen the text names the default-SMS role while it is missing, otherwise the permissions;
     * once both are satisfied the user is sent home.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (themeConfig != null || !ContextUtils.hasPermissions(this, App.requiredPermissions)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !SmsUtils.isDefaultSmsApp(this))) {
            if (welcomeDescText != null) {
                welcomeDescText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !SmsUtils.isDefaultSmsApp(this)
                        ? R.string.require_def_sms_text
                        : R.string.required_perms_desc);
            }
        } else {
            proceedToHome();
        }
    }

    protected abstract void initContent(Bundle savedInstanceState);

    @Override
    public IntentLauncher getComponent() {
        return permissionBridge;
    }
}
