package su.j2e.af.core;

/**
 * Asked on a back press; false lets the press go on to the default handling.
 */
public interface BackHandler {
    /**
     * @return true if the back press was handled and must go no further
     */
    boolean handleBack();
}
