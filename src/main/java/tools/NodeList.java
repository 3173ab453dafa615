/*
 * Doubly linked list over Node links that tracks head, tail and size.
 */
package tools;

public final class NodeList {
	public Node head = null;
	public Node tail = null;
	public int size = 0;

	public final void append(Node node2) {
		if (head == null) {
			head = tail = node2;
		} else {
			tail.next = node2;
			tail.next.prev = tail;
			tail = tail.next;
		}

		size++;
	}

	/**
	 * Unlinks n, moving head or tail when n is at an end, decrements size, and returns the new
	 * head (null after the last node goes).
	 */
	public final Node remove(Node n) {
		Node node2 = null;

		if (n == head && n == tail) {
			head = tail = null;
		} else {
			if (n == head) {
				head = n.next;
				node2 = n.next;
				n.next = null;
			} else {
				if (n == tail) {
					tail = n.prev;
					node2 = tail;
				} else {
					n.next.prev = n.prev;
					n.prev.next = n.next;
					node2 = n;
				}

				node2.next = null;
				node2 = n;
			}

			node2.prev = null;
		}

		size--;

		return head;
	}
}
