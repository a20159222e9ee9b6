/*
 * Gives each comment category a fixed numeric code from 1 to 6 and a display label that is looked
 * up on BaseActivity.current at each call, so labels follow whatever that field holds at the time.
 * fromValue and fromLabel turn a code or a label back into a constant and fall back to EXCEPTION
 * when nothing matches.
 */
package com.lanveria.customer.service.comments;

import com.lanveria.customer.service.activity.BaseActivity;

public enum CommentType {
	LOGIN {
		@Override
		public int getValue() {
			return 1;
		}

		@Override
		public String toString() {
			return BaseActivity.current.getCommentTypeLabel1();
		}
	},
	PAY {
		@Override
		public int getValue() {
			return 2;
		}

		@Override
		public String toString() {
			return BaseActivity.current.getCommentTypeLabel2();
		}
	},
	FAULT {
		@Override
		public int getValue() {
			return 3;
		}

		@Override
		public String toString() {
			return BaseActivity.current.getCommentTypeLabel3();
		}
	},
	GAME {
		@Override
		public int getValue() {
			return 4;
		}

		@Override
		public String toString() {
			return BaseActivity.current.getCommentTypeLabel4();
		}
	},
	OTHER {
		@Override
		public int getValue() {
			return 5;
		}

		@Override
		public String toString() {
			return BaseActivity.current.getCommentTypeLabel5();
		}
	},
	EXCEPTION {
		@Override
		public int getValue() {
			return 6;
		}

		@Override
		public String toString() {
			// EXCEPTION shows the comment hint instead of a type label, and fromLabel never
			// compares against it, so it is returned only as the fallback.
			return BaseActivity.current.getCommentHint();
		}
	};

	public static CommentType fromValue(int value) {
		if (value == 1) {
			return LOGIN;
		}
		else if (value == 2) {
			return PAY;
		}
		else if (value == 3) {
			return FAULT;
		}
		else if (value == 4) {
			return GAME;
		}
		else if (value == 5) {
			return OTHER;
		}
		// Codes outside 1 to 5 end up here, including 6, 0 and negative values.
		return EXCEPTION;
	}

	public abstract int getValue();
	
	public static CommentType fromLabel(String label) {
		// The label is trimmed before each comparison, so " X " matches "X". A null label throws
		// NullPointerException at the first trim.
		if(BaseActivity.current.getCommentTypeLabel1().equals(label.trim())) {
			return LOGIN;
		}
		else if(BaseActivity.current.getCommentTypeLabel2().equals(label.trim())) {
			return PAY;
		}
		else if(BaseActivity.current.getCommentTypeLabel3().equals(label.trim())) {
			return FAULT;
		}
		else if(BaseActivity.current.getCommentTypeLabel4().equals(label.trim())) {
			return GAME;
		}
		else if(BaseActivity.current.getCommentTypeLabel5().equals(label.trim())) {
			return OTHER;
		}
		return EXCEPTION;
	}
}
