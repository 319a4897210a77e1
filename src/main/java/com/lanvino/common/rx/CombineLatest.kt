package com.lanvino.common.rx

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.functions.Function4
import io.reactivex.functions.Function5
import io.reactivex.functions.Function6
import io.reactivex.functions.Function7

/** The latest items of four streams. */
data class Tuple4<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)

/** The latest items of five streams. */
data class Tuple5<A, B, C, D, E>(val a: A, val b: B, val c: C, val d: D, val e: E)

/** The latest items of six streams. */
data class Tuple6<A, B, C, D, E, F>(val a: A, val b: B, val c: C, val d: D, val e: E, val f: F)

/** The latest items of seven streams. */
data class Tuple7<A, B, C, D, E, F, G>(val a: A, val b: B, val c: C, val d: D, val e: E, val f: F, val g: G)

/** Emits the latest items of all streams as a tuple, once each has emitted. */
fun <A : Any, B : Any, C : Any, D : Any> combineLatest(
        a: Flowable<A>, b: Flowable<B>, c: Flowable<C>, d: Flowable<D>): Flowable<Tuple4<A, B, C, D>> =
        Flowable.combineLatest(a, b, c, d, Function4 { a1, b1, c1, d1 -> Tuple4(a1, b1, c1, d1) })

/** Emits the latest items of all streams as a tuple, once each has emitted. */
fun <A : Any, B : Any, C : Any, D : Any, E : Any> combineLatest(
        a: Flowable<A>, b: Flowable<B>, c: Flowable<C>, d: Flowable<D>, e: Flowable<E>): Flowable<Tuple5<A, B, C, D, E>> =
        Flowable.combineLatest(a, b, c, d, e, Function5 { a1, b1, c1, d1, e1 -> Tuple5(a1, b1, c1, d1, e1) })

/** Emits the latest items of all streams as a tuple, once each has emitted. */
fun <A : Any, B : Any, C : Any, D : Any, E : Any, F : Any> combineLatest(
        a: Flowable<A>, b: Flowable<B>, c: Flowable<C>, d: Flowable<D>, e: Flowable<E>, f: Flowable<F>): Flowable<Tuple6<A, B, C, D, E, F>> =
        Flowable.combineLatest(a, b, c, d, e, f, Function6 { a1, b1, c1, d1, e1, f1 -> Tuple6(a1, b1, c1, d1, e1, f1) })

/** Emits the latest items of all streams as a tuple, once each has emitted. */
fun <A : Any, B : Any, C : Any, D : Any, E : Any, F : Any> combineLatest(
        a: Observable<A>, b: Observable<B>, c: Observable<C>, d: Observable<D>, e: Observable<E>, f: Observable<F>): Observable<Tuple6<A, B, C, D, E, F>> =
        Observable.combineLatest(a, b, c, d, e, f, Function6 { a1, b1, c1, d1, e1, f1 -> Tuple6(a1, b1, c1, d1, e1, f1) })

/** Emits the latest items of all streams as a tuple, once each has emitted. */
fun <A : Any, B : Any, C : Any, D : Any, E : Any, F : Any, G : Any> combineLatest(
        a: Flowable<A>, b: Flowable<B>, c: Flowable<C>, d: Flowable<D>, e: Flowable<E>, f: Flowable<F>, g: Flowable<G>): Flowable<Tuple7<A, B, C, D, E, F, G>> =
        Flowable.combineLatest(a, b, c, d, e, f, g, Function7 { a1, b1, c1, d1, e1, f1, g1 -> Tuple7(a1, b1, c1, d1, e1, f1, g1) })
