package app.fragment;

public class LoginKeys {
    /** The preference key under which the login key of an authority is kept. */
    public static String authorityKey(String authority) {
        return "login_key_" + authority;
    }
}
