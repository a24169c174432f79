package sybedex;

/**
 * A fixed-size stack of FormatTag style types.
 */
class TagStack {
    // Check the FormatTag constants to see what values the tags
    // can take on.
    private byte[] bytes;
    private int top;

    /**
     * Capacity is fixed at maxStates. push returns false when the stack is full; pop and peek
     * return -1 when it is empty.
     */
    public TagStack(int maxStates) {
        bytes = new byte[maxStates];

        top = -1;
    }

    public boolean isEmpty() {
        return top < 0;
    }

    public boolean isFull() {
        return ((top + 1) == bytes.length);
    }

    public int peek() {
        return isEmpty() ? -1 : bytes[top];
    }

    /**
     * peekBelow(1) is the entry just under the top, or -1 if there is none.
     */
    public int peekBelow(int below) {
        int offset = top - below;
        return offset < 0 ? -1 : (int) bytes[offset];
    }

    public boolean push(int value) {
        if (isFull()) {
            return false;
        }

        top++;
        bytes[top] = (byte) value;

        return true;
    }

    public int pop() {
        if (top < 0) {
            return -1;
        }

        byte toReturn = bytes[top];

        top--;

        return toReturn;
    }

}
