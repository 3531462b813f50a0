/*
 * A marker interface naming the Callbacks type for activities; it adds no members.
 */
package su.j2e.af.app;

import su.j2e.af.core.Callbacks;

public interface ActivityCallbacks extends Callbacks {
}
