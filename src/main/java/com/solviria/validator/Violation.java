package com.solviria.validator;

/**
 * One finding of an ItemValidator: how severe it is and why.
 */
public record Violation(ValidationResult result, String reason) {}
