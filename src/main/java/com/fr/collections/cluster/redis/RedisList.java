/*
 * Keeps a list's elements in one Redis list stored under nameBytes and reads or writes the server
 * on each call, with no local copy. Simple operations go through inherited helpers named after
 * Redis commands (llen, rpush, lrem, lindex, lpop, lrange, ltrim). Positional inserts, bulk checks
 * and index searches instead look up a script with getScriptById and run it through eval. Values
 * pass through checkValue, encodeValue and decodeValue from RedisObject. The list iterator keeps
 * only a cursor index plus one cached value and fetches each element with get, while subList
 * returns an inner view that shares the same key and shifts its indexes by an offset into the
 * stored list.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.api.FineList;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import redis.clients.jedis.exceptions.JedisDataException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

public class RedisList<V> extends RedisObject implements FineList<V> {

    /**
     * Kept so the inner RedisSubList constructor can hand the same pool to its own super
     * constructor.
     */
    private FineJedisPool pool;

    public RedisList(String name, RedisCollectionsClient collectionsClient, FineJedisPool pool) {
        super(name, collectionsClient, pool);
        this.pool = pool;
    }

    @Override
    public int size() {
        // The length comes back as a Long and INT_CONVERTOR narrows it to the int that List.size
        // requires.
        Long size = llen(nameBytes);
        return INT_CONVERTOR.convert(size);
    }


    @Override
    public boolean isEmpty() {
        // A full server round trip through size(); nothing is cached.
        return size() == 0;
    }


    @Override
    public boolean contains(Object o) {
        // Runs the listIndexOf script, so the argument also goes through the checkValue call in
        // scriptIndex; -1 is the "absent" result.
        return indexOf(o) != -1;
    }


    @Override
    public Iterator<V> iterator() {
        return listIterator();
    }


    @Override
    public Object[] toArray() {
        // Both toArray forms copy a snapshot of the whole list taken by one range read, so later
        // changes do not show in the array.
        return getAll().toArray();
    }


    @Override
    public <T> T[] toArray(T[] a) {
        return getAll().toArray(a);
    }


    @Override
    public boolean add(V v) {
        checkValue(v);
        // Appends at the tail, and RPUSH_BOOLEAN turns the returned count into the boolean result.
        Long result = rpush(nameBytes, encodeValue(v));
        return RPUSH_BOOLEAN.convert(result);
    }


    @Override
    public boolean remove(Object o) {
        // The count of 1 removes a single occurrence. BOOLEAN_CONVERTOR turns the number removed
        // into the result, and no checkValue runs on this path.
        Long result = lrem(nameBytes, 1, encodeValue(o));
        return BOOLEAN_CONVERTOR.convert(result);
    }


    @Override
    public boolean containsAll(Collection<?> c) {
        checkValue(c);
        // Every list contains all of an empty collection, so no script is run.
        if (c.isEmpty()) {
            return true;
        }
        // The list name is the only key, and every element of c is encoded and passed as a script
        // argument.
        return BOOLEAN_CONVERTOR.convert(eval(encodeString(getScriptById("listContainsAll")), toNameBytesList(), encodeParameters(c)));
    }


    @Override
    public boolean addAll(Collection<? extends V> c) {
        checkValue(c);
        // An empty collection changes nothing, so it returns false without sending a push that has
        // no values.
        if (c.isEmpty()) {
            return false;
        }
        // All values go in one push call, in the collection's iteration order.
        Long result = rpush(nameBytes, encodeParameters(c).toArray(new byte[0][0]));
        return RPUSH_BOOLEAN.convert(result);
    }


    @Override
    public boolean addAll(int index, Collection<? extends V> c) {
        checkValue(c);
        // Only the lower bound is checked here, and this happens before the empty check, so a
        // negative index throws even when c is empty.
        if (index < 0) {
            throw new IndexOutOfBoundsException("index: " + index);
        }
        if (c.isEmpty()) {
            return false;
        }
        // The script arguments start with the index and then hold the encoded values. For example,
        // addAll(2, [a, b]) sends [2, enc(a), enc(b)].
        List<byte[]> parameters = new ArrayList<byte[]>();
        parameters.add(encodeIntParameter(index));
        parameters.addAll(encodeParameters(c));
        return BOOLEAN_CONVERTOR.convert(eval(encodeString(getScriptById("listAddAll")), toNameBytesList(), parameters));
    }


    @Override
    public boolean removeAll(Collection<?> c) {
        checkValue(c);
        if (c.isEmpty()) {
            return false;
        }
        // Returns true only when the script returns RET_SUCCESS_OBJ; any other result means false.
        return RET_SUCCESS_OBJ.equals(eval(encodeString(getScriptById("listRemoveAll")), toNameBytesList(), encodeParameters(c)));
    }


    @Override
    public boolean retainAll(Collection<?> c) {
        checkValue(c);
        // Retaining nothing removes everything, so the key is deleted and delete()'s result is
        // returned.
        if (c.isEmpty()) {
            return delete();
        }
        return BOOLEAN_CONVERTOR.convert(eval(encodeString(getScriptById("listRetainAll")), toNameBytesList(), encodeParameters(c)));
    }


    @Override
    public void clear() {
        // Deletes the whole key instead of trimming it.
        delete();
    }


    @Override
    public V get(int index) {
        // No range check happens here. The iterator treats a null from get as "no element there",
        // so this method has to return null past the end rather than throw.
        byte[] result = lindex(nameBytes, index);
        return decodeValue(result);
    }


    @Override
    public V set(int index, V element) {
        checkValue(element);
        try {
            byte[] encodedElement = encodeValue(element);
            // One key (the list name) is passed, then the index and the encoded element. The
            // script returns the old element's bytes, which are decoded as the result.
            return decodeValue((byte[]) eval(encodeString(getScriptById("listSet")), 1, nameBytes, encodeIntParameter(index), encodedElement));
        } catch (JedisDataException e) {
            // Only the out-of-range message becomes IndexOutOfBoundsException. Any other
            // JedisDataException is rethrown.
            if (e.getMessage() != null && e.getMessage().contains("ERR index out of range ")) {
                throw new IndexOutOfBoundsException("index out of range");
            }
            throw e;
        }
    }


    @Override
    public void add(int index, V element) {
        // Reuses the addAll script with a one-element collection, so the insert logic lives in one
        // place and its boolean result is dropped.
        addAll(index, Collections.singleton(element));
    }


    @Override
    public V remove(int index) {
        // Removing the head takes a plain pop and needs no script.
        if (index == 0) {
            return decodeValue(lpop(nameBytes));
        }
        // For any other index, the listRemove script returns the removed element's bytes, which
        // are decoded as the result.
        return decodeValue((byte[]) eval(encodeString(getScriptById("listRemove")), 1, nameBytes, encodeIntParameter(index)));
    }


    @Override
    public int indexOf(Object o) {
        // Both index searches share scriptIndex and differ only in which script they run.
        return scriptIndex(getScriptById("listIndexOf"), o);
    }


    @Override
    public int lastIndexOf(Object o) {
        return scriptIndex(getScriptById("listLastIndexOf"), o);
    }


    @Override
    public ListIterator<V> listIterator() {
        // Starts the cursor before element 0.
        return listIterator(0);
    }


    @Override
    public ListIterator<V> listIterator(final int index) {
        // currentIndex is the index of the element just before the cursor, so nextIndex is
        // currentIndex + 1 and previousIndex is currentIndex. nextValue and previousValue each
        // cache one value fetched by hasNext or hasPrevious. The flag hasBeenModified blocks
        // remove and set until next or previous has returned an element.
        return new ListIterator<V>() {
            // For example, listIterator(0) gives currentIndex -1, so the first hasNext reads index
            // 0.
            private int currentIndex = index - 1;
            private V previousValue;
            private V nextValue;
            private V lastReturned;
            // The index of the element that next() or previous() returned last.
            private int lastIndex;
            // Starting at true makes set throw until next or previous has been called.
            private boolean hasBeenModified = true;

            @Override
            public boolean hasNext() {
                // The fetched value is cached in nextValue so that next() after hasNext() does
                // not read it a second time.
                V value = get(currentIndex + 1);
                if (value != null) {
                    nextValue = value;
                }
                return value != null;
            }

            @Override
            public V next() {
                // The value cached by an earlier hasNext is used if present; otherwise hasNext is
                // called here to fetch it.
                if (nextValue == null && !hasNext()) {
                    throw new NoSuchElementException("No such element at index " + currentIndex);
                }
                currentIndex++;
                // Records where the returned element sits, so that remove and set act on it.
                lastIndex = currentIndex;
                lastReturned = nextValue;
                // Clearing the caches forces the next hasNext() or hasPrevious() to read the server
                // again.
                nextValue = null;
                previousValue = null;
                hasBeenModified = false;
                return lastReturned;
            }

            @Override
            public void remove() {
                // lastReturned is tested first, so an iterator that has never moved reports
                // "Neither next nor previous" rather than "already deleted".
                if (lastReturned == null) {
                    throw new IllegalStateException("Neither next nor previous have been called");
                } else if (hasBeenModified) {
                    throw new IllegalStateException("Element been already deleted");
                } else {
                    // After next(), currentIndex is the element just returned. Removing it shifts
                    // later elements left, so stepping back makes next() read the element that
                    // followed. For example, removing at 3 sets currentIndex to 2, and next() then
                    // reads index 3, the old index 4. After previous(), the element removed is the
                    // one after the cursor, so currentIndex stays.
                    RedisList.this.remove(lastIndex);
                    if (lastIndex <= currentIndex) {
                        currentIndex--;
                    }
                    hasBeenModified = true;
                    lastReturned = null;
                    nextValue = null;
                    previousValue = null;
                }
            }

            @Override
            public boolean hasPrevious() {
                // At the start of the list there is nothing before the cursor, so no read is sent.
                if (currentIndex < 0) {
                    return false;
                }

                // The element before the cursor sits at currentIndex itself.
                V value = get(currentIndex);
                if (value != null) {
                    previousValue = value;
                }
                return value != null;
            }

            @Override
            public V previous() {
                if (previousValue == null && !hasPrevious()) {
                    throw new NoSuchElementException("No such element at index " + currentIndex);
                }
                currentIndex--;
                // After stepping back, the returned element sits just after the cursor. For
                // example, with currentIndex 3, previous returns element 3, leaves currentIndex at
                // 2 and sets lastIndex to 3.
                lastIndex = currentIndex + 1;
                hasBeenModified = false;
                lastReturned = previousValue;
                previousValue = null;
                nextValue = null;
                return lastReturned;
            }

            @Override
            public int nextIndex() {
                return currentIndex + 1;
            }

            @Override
            public int previousIndex() {
                return currentIndex;
            }

            @Override
            public void set(V e) {
                if (hasBeenModified) {
                    throw new IllegalStateException();
                }
                // Writes at the position of the last returned element and leaves hasBeenModified
                // false, so set can be called again before the cursor moves.
                RedisList.this.set(lastIndex, e);
            }

            @Override
            public void add(V e) {
                // Inserts at the cursor and then moves past the new element, so next() does not
                // return it. Marking the iterator modified then blocks remove and set until it
                // moves again.
                RedisList.this.add(currentIndex + 1, e);
                currentIndex++;
                hasBeenModified = true;
                previousValue = null;
            }
        };
    }


    @Override
    public List<V> subList(int fromIndex, int toIndex) {
        // The size is read once for the bounds checks; the view stores its own count from then on.
        int size = size();
        if (fromIndex < 0) {
            throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
        }
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex = " + toIndex);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
        }

        // Base offset 0 because this list is the top level, so the view's offset equals fromIndex.
        return new RedisSubList<V>(this, 0, fromIndex, toIndex);
    }

    private List<V> getAll() {
        // Fetches index 0 through -1, the whole list in Redis range terms, and decodes it in
        // order.
        return decodeValues(lrange(nameBytes, 0, -1));
    }

    private int scriptIndex(String script, Object value) {
        checkValue(value);
        // One key (the list name) plus the encoded value are passed, and the script's number is
        // narrowed to an int.
        return INT_CONVERTOR.convert(eval(encodeString(script), 1, nameBytes, encodeValue(value)));
    }

    /**
     * Shares the parent's key, so the inherited commands (contains, indexOf, toArray and others
     * that are not overridden) still act on the whole stored list. Only the overridden positional
     * methods shift indexes by offset and check them against size. That size is counted locally
     * and changes only through this view's own add, remove, addAll and clear, so changes made
     * through the parent or by other clients are not seen.
     */
    private class RedisSubList<V> extends RedisList<V> {
        /**
         * The top-level list: nested views pass this same parent along, so it is never itself a
         * sublist.
         */
        private RedisList<V> parent;
        /**
         * Index in the stored list of this view's element 0.
         */
        private int offset;

        /**
         * Read only for the text of checkIndex's message.
         */
        private AtomicInteger toIndex = new AtomicInteger();

        private int fromIndex;
        private AtomicInteger size = new AtomicInteger();


        public RedisSubList(RedisList<V> parent, int baseOffset, int fromIndex, int toIndex) {
            super(parent.getName(), parent.getCollectionsClient(), pool);
            this.parent = parent;
            // Offsets add up across nesting. For example, subList(2, 5) of the list gives offset
            // 2, and subList(1, 3) of that view gives offset 3 and size 2, covering stored indexes
            // 3 and 4.
            this.offset = baseOffset + fromIndex;
            this.size.set(toIndex - fromIndex);
            this.toIndex.set(toIndex);
            this.fromIndex = fromIndex;
        }

        @Override
        public V set(int index, V element) {
            rangeCheck(index);
            // Checked against the view's own size, then mapped into the stored list.
            return parent.set(getParentRealIndex(index), element);
        }

        @Override
        public V get(int index) {
            rangeCheck(index);
            return parent.get(getParentRealIndex(index));
        }

        @Override
        public int size() {
            return size.get();
        }

        @Override
        public void add(int index, V element) {
            // Allows index == size, so an element can be appended at the view's end. The counted
            // size grows only after the parent insert has returned.
            rangeCheckForAdd(index);
            parent.add(getParentRealIndex(index), element);
            this.size.incrementAndGet();
        }

        @Override
        public V remove(int index) {
            rangeCheck(index);
            // The counted size shrinks only after the parent removal has returned.
            V element = parent.remove(getParentRealIndex(index));
            this.size.decrementAndGet();
            return element;
        }

        @Override
        public boolean addAll(Collection<? extends V> c) {
            // Inserts c at the parent position of the view's end. The counted size grows only when
            // the parent reports a change.
            boolean result = parent.addAll(getParentRealIndex(size.get()), c);
            if (result) {
                // Grows by the number of elements in c, which assumes the parent inserted all of
                // them.
                size.addAndGet(c.size());
            }
            return result;
        }

        @Override
        public List<V> subList(int fromIndex, int toIndex) {
            // Bounds are checked against this view's counted size, not the stored list's length.
            if (fromIndex < 0) {
                throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
            } else if (toIndex > size.get()) {
                throw new IndexOutOfBoundsException("toIndex = " + toIndex);
            } else if (fromIndex > toIndex) {
                throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
            }
            // offset is already counted from the start of the stored list, so the nested view maps
            // its indexes straight onto that list.
            return new RedisSubList<V>(parent, offset, fromIndex, toIndex);
        }

        @Override
        public void clear() {
            // With offset 0 the view is the head of the list, so LTRIM from the view's size to -1
            // keeps only what follows it. For example, size 3 drops elements 0 to 2.
            if (offset == 0) {
                ltrim(nameBytes, size.get(), -1);
                size.set(0);
            } else {
                // Otherwise the script receives the stored-list start and end of the view. For
                // example, offset 2 and size 3 send 2 and 5.
                eval(encodeString(getScriptById("listSubListClear")), 1, nameBytes,
                        encodeIntParameter(getParentRealIndex(0)), encodeIntParameter(getParentRealIndex(size.get())));
                size.set(0);
            }
        }

        private void rangeCheck(int index) {
            // Valid element indexes run from 0 to size - 1.
            if (index < 0 || index >= size.get()) {
                throw new IndexOutOfBoundsException(outOfBoundsMsg(index));
            }
        }

        private void rangeCheckForAdd(int index) {
            // Valid insert positions run from 0 to size, one more than rangeCheck allows.
            if (index < 0 || index > size.get()) {
                throw new IndexOutOfBoundsException(outOfBoundsMsg(index));
            }
        }

        private String outOfBoundsMsg(int index) {
            return "Index: " + index + ", Size: " + size.get();
        }

        private int getParentRealIndex(int index) {
            // Since parent is always the top-level list, this sum is an index straight into the
            // stored list.
            return offset + index;
        }

        @Override
        public ListIterator<V> listIterator() {
            return listIterator(0);
        }

        private void checkIndex(int index) {
            if (index < 0 || index > size.get())
                throw new IndexOutOfBoundsException("index: " + index
                        + " but current fromIndex: " + fromIndex
                        + " toIndex: " + toIndex);
        }

        @Override
        public ListIterator<V> listIterator(final int index) {
            // Behaves like the top-level iterator, except that each index passes through this
            // view's get, set, add and remove, so it is range-checked and shifted by offset.
            return new ListIterator<V>() {
                private int currentIndex = index - 1;
                private V previousValue;
                private V nextValue;
                private V lastReturned;
                private int lastIndex;
                private boolean hasBeenModified = true;

                @Override
                public boolean hasNext() {
                    V value = null;
                    // Stops at the view's end without asking the server. For example, with size 3
                    // and currentIndex 2, hasNext returns false and sends no read.
                    if (currentIndex + 1 < size.get()) {
                        value = get(currentIndex + 1);
                        if (value != null) {
                            nextValue = value;
                        }
                    }
                    return value != null;
                }

                @Override
                public V next() {
                    if (nextValue == null && !hasNext()) {
                        throw new NoSuchElementException("No such element at index " + currentIndex);
                    }
                    currentIndex++;
                    lastIndex = currentIndex;
                    lastReturned = nextValue;
                    nextValue = null;
                    previousValue = null;
                    hasBeenModified = false;
                    return lastReturned;
                }

                @Override
                public void remove() {
                    if (lastReturned == null) {
                        throw new IllegalStateException("Neither next nor previous have been called");
                    } else if (hasBeenModified) {
                        throw new IllegalStateException("Element been already deleted");
                    } else {
                        // Goes through the view so its counted size drops along with the stored
                        // list.
                        RedisSubList.this.remove(lastIndex);
                        if (lastIndex <= currentIndex) {
                            currentIndex--;
                        }
                        hasBeenModified = true;
                        lastReturned = null;
                        nextValue = null;
                        previousValue = null;
                    }
                }

                @Override
                public boolean hasPrevious() {
                    if (currentIndex < 0) {
                        return false;
                    }

                    // Reaching this point means currentIndex is at least 0, and the view's get
                    // checks it against size before mapping it.
                    V value = get(currentIndex);
                    if (value != null) {
                        previousValue = value;
                    }
                    return value != null;
                }

                @Override
                public V previous() {
                    if (previousValue == null && !hasPrevious()) {
                        throw new NoSuchElementException("No such element at index " + currentIndex);
                    }
                    currentIndex--;
                    lastIndex = currentIndex + 1;
                    hasBeenModified = false;
                    lastReturned = previousValue;
                    previousValue = null;
                    nextValue = null;
                    return lastReturned;
                }

                @Override
                public int nextIndex() {
                    return currentIndex + 1;
                }

                @Override
                public int previousIndex() {
                    return currentIndex;
                }

                @Override
                public void set(V e) {
                    if (hasBeenModified) {
                        throw new IllegalStateException();
                    }
                    RedisSubList.this.set(lastIndex, e);
                }

                @Override
                public void add(V e) {
                    // Goes through the view's add, so the counted size grows and the insert
                    // position is range-checked first.
                    RedisSubList.this.add(currentIndex + 1, e);
                    currentIndex++;
                    hasBeenModified = true;
                    previousValue = null;
                }
            };
        }
    }
}
