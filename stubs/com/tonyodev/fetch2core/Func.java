// Stand-in for the download library's callback type: a function that receives one result.
package com.tonyodev.fetch2core;

public interface Func<R> {

    void call(R result);
}
