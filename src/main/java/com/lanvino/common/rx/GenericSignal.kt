package com.lanvino.common.rx

/**
 * An item that carries no data, for streams that only signal that something happened.
 */
object GenericSignal {

    /**
     * The signal, named at the call site by what it stands for (e.g. the class whose change it
     * reports); the name documents the call and is not kept.
     */
    operator fun invoke(@Suppress("UNUSED_PARAMETER") name: String): GenericSignal = this
}
