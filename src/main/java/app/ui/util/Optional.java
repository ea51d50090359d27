package app.ui.util;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A container object which may or may not contain a non-null value.
 */
public class Optional<T> {

    /**
     * Returns an empty {@code Optional} instance.
     *
     * @param <T> the type of value
     * @return an {@code Optional} with no present value
     */
    public static <T> Optional<T> empty() {
        // The unchecked cast holds because EMPTY has no value, so it fits every type parameter.
        @SuppressWarnings("unchecked")
        Optional<T> t = (Optional<T>) EMPTY;
        return t;
    }

    /**
     * Returns an {@code Optional} with the specified present non-null value.
     *
     * @param <T>   the class of the value
     * @param value the value to be present, must be non-null
     * @return an {@code Optional} with the value present
     * @throws NullPointerException if value is null
     */
    public static <T> Optional<T> of(T value) {
        // Throws NullPointerException for null; use ofNullable when the value may be null.
        return new Optional<>(value);
    }

    /**
     * Returns an {@code Optional} describing the specified value, if non-null,
     * otherwise returns an empty {@code Optional}.
     *
     * @param <T>   the class of the value
     * @param value the possibly-null value to describe
     * @return an {@code Optional} with a present value if the specified value
     * is non-null, otherwise an empty {@code Optional}
     */
    public static <T> Optional<T> ofNullable(T value) {
        // Every null maps to the shared EMPTY instance.
        return value == null ? Optional.<T>empty() : of(value);
    }

    /**
     * Common instance for {@code empty()}.
     */
    private static final Optional<?> EMPTY = new Optional<>();

    /**
     * If non-null, the value; if null, indicates no value is present
     */
    private final T value;

    /**
     * Constructs an empty instance.
     */
    private Optional() {
        // Only this constructor leaves value null, and it is used only for EMPTY.
        this.value = null;
    }

    /**
     * Construct an instance with the value present.
     *
     * @param value the non-null value to be present
     * @throws java.lang.NullPointerException if value is null
     */
    private Optional(T value) {
        // Rejecting null keeps the rule that a null value means empty and nothing else.
        this.value = Objects.requireNonNull(value);
    }

    /**
     * If a value is present in this {@code Optional}, returns the value,
     * otherwise throws {@code NoSuchElementException}.
     *
     * @return the non-null value held by this {@code Optional}
     * @throws java.util.NoSuchElementException if there is no value present
     * @see Optional#isPresent()
     */
    public T get() {
        // Check isPresent first; an empty Optional throws here instead of returning null.
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    /**
     * Return {@code true} if there is a value present, otherwise {@code false}.
     *
     * @return {@code true} if there is a value present, otherwise {@code false}
     */
    public boolean isPresent() {
        return value != null;
    }
}
