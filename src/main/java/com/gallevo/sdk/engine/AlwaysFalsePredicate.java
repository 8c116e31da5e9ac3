package com.gallevo.sdk.engine;

import javax.annotation.Nullable;

/**
 * A predicate that evaluates to false on all inputs.
 */
enum AlwaysFalsePredicate implements Matcher<Object> {

    /**
     * Matches nothing, whether the input is null or not.
     */
    ALWAYS_FALSE() {
    @Override
    public boolean matches(@Nullable Object o) {
      return false;
    }

    @Override
    public String toString() {
      return "Predicates.alwaysFalse()";
    }
  };
}
