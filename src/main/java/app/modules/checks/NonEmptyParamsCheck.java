package app.modules.checks;

public class NonEmptyParamsCheck {
    /**
     * A null message counts as having no parameters.
     */
    public static boolean hasParams(h.d.b.i.b message) {
        if (message != null) {
            return !message.b().isEmpty();
        }
        return false;
    }
}
