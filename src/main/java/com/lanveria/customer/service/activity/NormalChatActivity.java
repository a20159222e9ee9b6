package com.lanveria.customer.service.activity;

/**
 * The chat screen for ordinary players.
 */
public class NormalChatActivity extends BaseActivity {
}
