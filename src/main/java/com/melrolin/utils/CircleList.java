package com.melrolin.utils;

import java.util.LinkedList;

// Custom Linked List class to make a circle
//----------------------------------------------
public class CircleList<E> {
	private int pos;
	private LinkedList<E> list;

	public CircleList() {
		this.pos = 0;
		this.list = new LinkedList<E>();
	}

	public void add(E entry) {
		this.list.addLast(entry);
	}

	// Returns the current pointer of the list
	public E current() {
		return this.list.get(pos);
	}

	// Returns the next element of the list. If the last is reached, it sets the
	// pointer to the first
	public E next() {

		if (this.list.size() - 1 == this.pos) {
			// Set to -1 so the increment below wraps to 0. Both current() and next() need at least
			// one element.
			this.pos = -1;
		}

		this.pos++;
		return this.list.get(this.pos);
	}
}
