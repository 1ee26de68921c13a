/*
 * Holds three values; the first is fixed after construction, while the second and third can be
 * replaced through setters.
 */
package nlp.smt.tools;

public class Triple<A, B, C> {
	private A first;
	private B second;
	private C third;

	public Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}

	public void setSecond(B second) {
		this.second = second;
	}

	public void setThird(C third) {
		this.third = third;
	}
}
