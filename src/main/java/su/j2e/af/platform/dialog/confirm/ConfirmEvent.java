package su.j2e.af.platform.dialog.confirm;

import android.os.Bundle;

import su.j2e.af.component.dialog.DialogContracts;

/**
 * Button click of a ConfirmDialog; which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
public class ConfirmEvent extends DialogContracts.DialogArgs {
    public final int which;

    /**
     * args is the bundle given to setArgsBundle, or null when none was set.
     */
    public ConfirmEvent(String sourceTag, int which, Bundle args) {
        super(sourceTag, args);
        this.which = which;
    }
}
