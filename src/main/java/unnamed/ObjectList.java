/*
 * Growable object list: add appends and, when the array is full, copies it into one five slots
 * longer. Removals either shift later elements left to keep order or move the last element into
 * the gap. Vacated slots are set to null so the array keeps no stale references.
 */
package unnamed;

public final class ObjectList {
 
    public ObjectList() {
        this(20);
    }

    private ObjectList(int startCapacity) {
        elements = new Object[20];
    }

    public final Object get(int i) {
        return elements[i];
    }

    public final void add(Object o) {
        if (elementCount == elements.length) {
            Object[] tmpElements = new Object[this.elements.length + 5];
            System.arraycopy(this.elements, 0, tmpElements, 0, elementCount);
            this.elements = tmpElements;
        }
        elements[elementCount++] = o;
    }

    public final void set(Object o, int i) {
        elements[i] = o;
    }

    public final void swapWithFirst(int i, int j) {
        Object tmp = elements[0];
        elements[0] = elements[j];
        elements[j] = tmp;
    }

    /**
     * Constant-time removal that moves the last element into slot i, so order is not kept.
     */
    public final void removeUnordered(int i) {
        elements[i] = elements[elementCount - 1];
        elements[elementCount - 1] = null;
        elementCount--;
    }

    /**
     * Keeps order: removing index 2 of 5 copies the two elements at 3..4 down to 2..3, then nulls
     * slot 4.
     */
    public final void removeAt(int index) {
        System.arraycopy(elements, index + 1, elements, index, elementCount - (index + 1));
        elements[--elementCount] = null;
    }

    /**
     * Removes only the first element equal to o. equals is called on the stored element, so a null
     * slot met first throws NullPointerException.
     */
    public final void remove(Object o) {
        for (int i = 0; i < elementCount; i++) {
            if (elements[i].equals(o)) {
                removeAt(i);
                return;
            }
        }
    }

    public final int size() {
        return elementCount;
    }

    public final void clear() {
        for (int i = 0; i < elementCount; ++i) {
            elements[i] = null;
        }

        elementCount = 0;
    }

    /**
     * The first match wins; -1 means no element is equal to o.
     */
    public final int indexOf(Object o) {
        int index = -1;
        for (int i = 0; i < elementCount; ++i) {
            if (elements[i].equals(o)) {
               index = i; break;
            }
        }
        return index;
    }

    private Object elements[];
    private int elementCount;
}
