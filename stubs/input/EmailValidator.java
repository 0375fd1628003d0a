/*
 * Stand-in for the email-collection library's address check: an address passes only when it
 * matches the platform's email address pattern (so empty or malformed input is refused).
 */
package input;

import android.util.Patterns;

public final class EmailValidator {
    private EmailValidator() {
    }

    public static boolean isValid(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
