package com.solviria.validator;

/**
 * Constants are declared from least to most severe, so ordinal order follows severity.
 */
public enum ValidationResult {
    PASS,    // No violations
    WARN,    // Suspicious but possibly legal
    ILLEGAL  // Definitely illegal
}
