/*
 * Stand-in for the cloud config SDK's observable config value: a subscriber hears of the current
 * value at once and of each update, on the scheduler given to observeOn.
 */
package com.heytap.nearx.cloudconfig.observable

class Observable<T>(
    private val read: () -> T,
    private val register: (() -> Unit) -> Disposable
) {
    private var scheduler = Scheduler.immediate

    fun observeOn(scheduler: Scheduler) = apply { this.scheduler = scheduler }

    fun subscribe(onNext: (T) -> Unit, onError: (Throwable) -> Unit): Disposable {
        val publish = {
            scheduler.execute {
                val value = try {
                    read()
                } catch (t: Throwable) {
                    onError(t)
                    return@execute
                }
                onNext(value)
            }
        }
        val disposable = register(publish)
        publish()
        return disposable
    }
}
