// Stand-in for the Xenon service framework's DeferredResult (the framework is not on Maven Central):
// a result that completes later, chained like a CompletableFuture.
package com.vmware.xenon.common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public class DeferredResult<T> {

    private final CompletableFuture<T> future;

    public DeferredResult() {
        this(new CompletableFuture<>());
    }

    private DeferredResult(CompletableFuture<T> future) {
        this.future = future;
    }

    public static <U> DeferredResult<U> completed(U value) {
        return new DeferredResult<>(CompletableFuture.completedFuture(value));
    }

    public static <U> DeferredResult<List<U>> allOf(List<DeferredResult<U>> results) {
        CompletableFuture<?>[] futures = results.stream().map(r -> r.future).toArray(CompletableFuture[]::new);
        return new DeferredResult<>(CompletableFuture.allOf(futures).thenApply(v -> {
            List<U> values = new ArrayList<>();
            results.forEach(r -> values.add(r.future.join()));
            return values;
        }));
    }

    public boolean complete(T value) {
        return future.complete(value);
    }

    public boolean fail(Throwable failure) {
        return future.completeExceptionally(failure);
    }

    public <U> DeferredResult<U> thenApply(Function<? super T, ? extends U> fn) {
        return new DeferredResult<>(future.thenApply(fn));
    }

    public DeferredResult<Void> thenAccept(Consumer<? super T> action) {
        return new DeferredResult<>(future.thenAccept(action));
    }

    public <U> DeferredResult<U> thenCompose(Function<? super T, ? extends DeferredResult<U>> fn) {
        return new DeferredResult<>(future.thenCompose(value -> {
            DeferredResult<U> next = fn.apply(value);
            return next.future;
        }));
    }

    public DeferredResult<T> exceptionally(Function<Throwable, ? extends T> fn) {
        return new DeferredResult<>(future.exceptionally(fn));
    }

    public DeferredResult<T> whenComplete(BiConsumer<? super T, ? super Throwable> action) {
        return new DeferredResult<>(future.whenComplete(action));
    }
}
