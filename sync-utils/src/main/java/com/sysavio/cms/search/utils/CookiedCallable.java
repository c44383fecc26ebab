package com.sysavio.cms.search.utils;

import java.util.concurrent.Callable;

/**
 * Similar to a Callable, this interface allows the implementing class to return an arbitrary result,
 * but simultaneously allows the implementer to return an arbitrary cookie. <br />
 * This is different from a Future in that 'taking' the resulting object does not block on the
 * Thread's completion, allowing the object to customize and parametize the exact value being
 * 'taken'.
 * 
 * @param <CookieType>
 * @param <ResultType>
 * 
 * @see {@link ExecutorCompletionService#take()}
 * @see {@link Future#get()}
 */
public interface CookiedCallable<CookieType, ResultType> extends Callable<Pair<CookieType, ResultType>> {
}
