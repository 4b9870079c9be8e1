/*
 * Holds four ints, an array of shorts and two arrays of nested entries, orders them field by field
 * and computes a cost for the whole. compareTo checks a, b, c_3, d, e, f and g in turn and returns
 * the first non-zero result. c starts from a fixed 16 and adds two per short in e. It counts f and
 * g only when f is not empty.
 */
package com.tencent.tinker.a.a;

public final class g extends v.a_2.a_3 {
  public int     a;
  public int     b;
  public int     c_3;
  public int     d;
  public short[] e;
  public b_2[]   f;
  public a_2[]   g;

  public g(
      int offset,
      int a,
      int b,
      int c_3,
      int d,
      short[] e,
      b_2[] f,
      a_2[] g
  ) {
    super(offset);
    this.a = a;
    this.b = b;
    this.c_3 = c_3;
    this.d = d;
    this.e = e;
    this.f = f;
    this.g = g;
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

    public int a(b_2 other) {
      int cmp = com.tencent.tinker.a.a.b.c.b(a, other.a);
      if (cmp == 0) {
        cmp = com.tencent.tinker.a.a.b.c.b(b, other.b);
        if (cmp == 0) {
          cmp = com.tencent.tinker.a.a.b.c.b(c_3, other.c_3);
        }
      }
      return cmp;
    }

    @Override
    public int compareTo(Object other) {
      return a((b_2)other);
    }
  }

  public static class a_2 implements Comparable {
    public int[] a;
    public int[] b;
    public int   c_3;
    public int   d;

    public a_2(int[] a, int[] b, int c_3, int d) {
      this.a = a;
      this.b = b;
      this.c_3 = c_3;
      this.d = d;
    }

    /**
     * Field d plays no part in this ordering; only a, b and c_3 are compared.
     */
    public int a(a_2 other) {
      int cmp = com.tencent.tinker.a.a.b.c.b(a, other.a);
      if (cmp == 0) {
        cmp = com.tencent.tinker.a.a.b.c.b(b, other.b);
        if (cmp == 0) {
          return com.tencent.tinker.a.a.b.c.b(c_3, other.c_3);
        }
      }
      return cmp;
    }

    @Override
    public int compareTo(Object other) {
      return a((a_2)other);
    }
  }

  public int a(
      g other
  ) {
    int cmp;
    cmp = com.tencent.tinker.a.a.b.c.b(a, other.a);
    if (cmp != 0) {
      return cmp;
    }

    cmp = com.tencent.tinker.a.a.b.c.b(b, other.b);
    if (cmp != 0) {
      return cmp;
    }

    cmp = com.tencent.tinker.a.a.b.c.b(c_3, other.c_3);
    if (cmp != 0) {
      return cmp;
    }

    cmp = com.tencent.tinker.a.a.b.c.b(d, other.d);
    if (cmp != 0) {
      return cmp;
    }

    cmp = com.tencent.tinker.a.a.b.c.a(e, other.e);
    if (cmp != 0) {
      return cmp;
    }

    cmp = com.tencent.tinker.a.a.b.c.a(f, other.f);
    if (cmp != 0) {
      return cmp;
    }

    cmp = com.tencent.tinker.a.a.b.c.a(g, other.g);
    return cmp;
  }

  @Override
  public int compareTo(Object other) {
    return a((g)other);
  }

  @Override
  public int c() {
    int cost = 0;

    cost += 16;
    cost += 2 * e.length;

    // With 3 shorts in e and one entry in f, the cost so far is 16 + 6 = 22. Padding adds 2 and
    // the entry adds 8, giving 32 before the g groups. The groups in g are walked only inside this
    // branch, so they add nothing when f is empty.
    if (f.length > 0) {
      // pad to a four-byte boundary after an odd number of shorts
      if ((e.length & 0x01) == 1) {
        cost += 2;
      }

      cost += 8 * f.length;
      cost += p.a(g.length);

      for (a_2 group : g) {
        int groupSize = group.a.length;

        // A c_3 of -1 marks its absence. When c_3 is present it is counted and the group size is
        // passed negated; otherwise the size is passed as is.
        if (group.c_3 != -1) {
          cost += p.a(group.c_3);
          cost += p.c(-groupSize);
        } else {
          cost += p.c(groupSize);
        }

        // The loop runs to the length of group.a and indexes group.b by the same i, so b must be
        // at least as long as a.
        for (int i = 0; i < groupSize; ++i) {
          cost += p.a(group.a[i]);
          cost += p.a(group.b[i]);
        }
      }
    }

    return cost;
  }
}
