/*
 * Holds two arrays of pairs and two arrays of triples, gives them a total order and sums a cost
 * over their contents. compareTo compares the arrays a, b, c_3 and d in that order and returns at
 * the first non-zero result. Each nested entry type orders by its own fields in declaration order
 * in the same way. c adds a value from p.a for each array length and for every field of every
 * entry, so all four arrays must be non-null.
 */
package com.tencent.tinker.a.a;

public final class e extends v.a_2.a_3 {
  public a_2[] a;
  public a_2[] b;
  public b_2[] c_3;
  public b_2[] d;

  public e(
      int offset,
      a_2[] a,
      a_2[] b,
      b_2[] c_3,
      b_2[] d
  ) {
    super(offset);
    this.a = a;
    this.b = b;
    this.c_3 = c_3;
    this.d = d;
  }

  public static class a_2 implements Comparable {
    public int a;
    public int b;

    public a_2(int a, int b) {
      this.a = a;
      this.b = b;
    }

    public int a(a_2 other) {
      int cmp = com.tencent.tinker.a.a.b.c.a(a, other.a);
      if (cmp == 0) {
        cmp = com.tencent.tinker.a.a.b.c.b(b, other.b);
      }
      return cmp;
    }

    @Override
    public int compareTo(Object another) {
      return a((a_2)another);
    }
  }

  public static class b_2 implements Comparable {
    public int a;
    public int b;
    public int c_3;

    public b_2(int a, int b, int c_3) {
      this.a = a;
      this.b = b;
      this.c_3 = c_3;
    }

    /**
     * A later field decides the order only when all earlier fields compare equal.
     */
    public int a(b_2 other) {
      int cmp = com.tencent.tinker.a.a.b.c.a(a, other.a);
      if (cmp == 0) {
        cmp = com.tencent.tinker.a.a.b.c.b(b, other.b);
        if (cmp == 0) {
          cmp = com.tencent.tinker.a.a.b.c.b(c_3, other.c_3);
        }
      }
      return cmp;
    }

    @Override
    public int compareTo(Object another) {
      return a((b_2)another);
    }
  }

  public int a(e other) {
    int cmp = com.tencent.tinker.a.a.b.c.a(a, other.a);
    if (cmp != 0) {
      return cmp;
    }

    cmp = com.tencent.tinker.a.a.b.c.a(b, other.b);
    if (cmp != 0) {
      return cmp;
    }

    cmp = com.tencent.tinker.a.a.b.c.a(c_3, other.c_3);
    if (cmp != 0) {
      return cmp;
    }

    cmp = com.tencent.tinker.a.a.b.c.a(d, other.d);
    return cmp;
  }

  @Override
  public int compareTo(Object other) {
    return a((e)other);
  }

  @Override
  public int c() {
    int cost = 0;

    cost += p.a(a.length);
    cost += p.a(b.length);
    cost += p.a(c_3.length);
    cost += p.a(d.length);

    int lastKey;
    int lastFirst;

    // the first value of each entry is written as a delta to the previous one
    lastKey = 0;
    // Each array restarts its running value at 0. For first fields of 3 and 7, the values passed
    // are 3 and then 4.
    for (a_2 pair : a) {
      cost += p.a(pair.a - lastKey);
      lastKey = pair.a;
      cost += p.a(pair.b);
    }

    lastKey = 0;
    for (a_2 pair : b) {
      cost += p.a(pair.a - lastKey);
      lastKey = pair.a;
      cost += p.a(pair.b);
    }

    lastFirst = 0;
    for (b_2 triple : c_3) {
      cost += p.a(triple.a - lastFirst);
      lastFirst = triple.a;
      cost += p.a(triple.b);
      cost += p.a(triple.c_3);
    }

    lastFirst = 0;
    for (b_2 triple : d) {
      cost += p.a(triple.a - lastFirst);
      lastFirst = triple.a;
      cost += p.a(triple.b);
      cost += p.a(triple.c_3);
    }

    return cost;
  }
}
