/*
 * Declares callbacks for reporting whether a validation failed or passed.
 */
package cz.renvelin.pixelman.shared.gui.validation;

public interface ValidationStatus
{

    void validateFailed();

    void validatePassed();
}
