package com.meldator.logipol;

/**
 * Holds no fields or methods, so it carries no state or behaviour.
 */
class EventLogipolStupefiants$1 {
}
