/*
 * Lets callers that share the time in a Ref.LongRef use readGpsData without unwrapping it first.
 */
package pro.daltatro.daltatro_avto_n_demo

import kotlin.jvm.internal.Ref

/**
 * Reads t.element at call time, so the current shared value is used.
 */
suspend fun readGpsDataByRef(t: Ref.LongRef,mainService: main_Service, thread: main_Service.HttpResponseThread):List<String>{
    return readGpsData(mainService, t.element, thread)
}
