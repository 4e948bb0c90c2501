/*
 * Presents either a MutableStore or a FilteredView through Kotlin's MutableCollection interface,
 * choosing the path for each call from the kind byte fixed at construction. With kind 0, size,
 * lookups, add and the removal methods go to the store. With kind 1, reads go to the view and
 * every mutating method declared here throws UnsupportedOperationException. Iterating a view goes
 * through a CollectionFlow built over this collection itself, not over the view directly.
 */
package app.readonly

import markers.CollectionMarker
import collection.CollectionFlow
import collection.Defaults
import collection.FilteredView
import collection.MutableStore
import collection.StoreCursor
import collection.StoreIterator
import iteration.FlowBuilder
import java.util.function.Predicate

class ReadOnlyCollection : MutableCollection<Any?>, CollectionMarker
{
    // Its runtime type must match kind: a MutableStore when kind is 0, a FilteredView otherwise,
    // because every method casts it on that assumption.
    @JvmField val delegate: Any
    // Every when below treats any value other than 0 as the view case.
    @JvmField val kind: Byte  // 0 = backed by a mutable store, 1 = read-only view

    constructor()
    {
        this.kind = 0
        // Read only to trigger the initialization of Defaults
        Defaults.defaultValue
        // The no-argument constructor always yields a store-backed instance that accepts add.
        this.delegate = MutableStore(6)
    }

    constructor(delegate: FilteredView)
    {
        this.kind = 1
        // The view reference itself is kept, so calls read whatever the view reports at that
        // moment.
        this.delegate = delegate
    }

    override val size: Int
        get() = when (kind) {
            0.toByte() -> (delegate as MutableStore).size
            else -> (delegate as FilteredView).size
        }

    override fun isEmpty(): Boolean = when (kind) {
        0.toByte() -> (delegate as MutableStore).size == 0
        else -> (delegate as FilteredView).isEmpty()
    }

    override fun contains(element: Any?): Boolean = when (kind) {
        0.toByte() -> (delegate as MutableStore).contains(element)
        else -> (delegate as FilteredView).contains(element)
    }

    override fun containsAll(elements: Collection<Any?>): Boolean = when (kind) {
        // An empty argument gives true here too, since all on an empty collection returns true;
        // the view branch checks that case explicitly with the same result.
        0.toByte() -> elements.all { e -> (delegate as MutableStore).contains(e) }
        else -> if (elements.isEmpty()) true
        else elements.all { e -> (delegate as FilteredView).contains(e) }
    }

    override fun iterator(): MutableIterator<Any?> = when (kind) {
        // A store is walked through a StoreCursor wrapped in a StoreIterator.
        0.toByte() -> StoreIterator(StoreCursor(delegate as MutableStore))
        else -> FlowBuilder.buildIterator(CollectionFlow(this, null, 2.toByte()))
    }

    // The mutators from here down share one pattern: kind 0 forwards to the store, and kind 1
    // throws.
    override fun add(element: Any?): Boolean = when (kind) {
        0.toByte() -> (delegate as MutableStore).add(element)
        else -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    override fun addAll(elements: Collection<Any?>): Boolean = when (kind) {
        0.toByte() -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
        else -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    override fun retainAll(elements: Collection<Any?>): Boolean = when (kind) {
        0.toByte() -> (delegate as MutableStore).retainAll(elements)
        else -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    override fun removeAll(elements: Collection<Any?>): Boolean = when (kind) {
        0.toByte() -> (delegate as MutableStore).removeAll(elements)
        else -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    override fun remove(element: Any?): Boolean = when (kind) {
        0.toByte() -> (delegate as MutableStore).remove(element)
        else -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    override fun clear() = when (kind) {
        0.toByte() -> (delegate as MutableStore).clear()
        else -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    override fun removeIf(predicate: Predicate<in Any?>): Boolean = when (kind) {
        0.toByte() -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
        else -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
}
