package su.j2e.af.function;

/**
 * Maps one int to another, e.g. a list position to an index in another list.
 */
public interface IntMapper {
    int apply(int value);
}
