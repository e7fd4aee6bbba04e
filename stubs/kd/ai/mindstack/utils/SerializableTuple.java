// Stand-in for the host's serializable pair.
package kd.ai.mindstack.utils;

import java.io.Serializable;

public class SerializableTuple<A, B> implements Serializable {

    private final A first;
    private final B second;

    public SerializableTuple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
