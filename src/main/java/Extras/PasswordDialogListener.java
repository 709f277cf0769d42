/*
 * Callbacks for a password check: success, or failure with message.
 */
package Extras;

public interface PasswordDialogListener {
    void onCorrectPassword();
    void onIncorrectPassword(String msg);
}
