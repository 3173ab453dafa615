/*
 * Link fields for a doubly linked list; NodeList sets and clears them.
 */
package tools;

public class Node {
	public Node next;
	public Node prev;

	public Node() {
		next = null;
		prev = null;
	}
}
