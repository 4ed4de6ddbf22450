package com.jaldelix.bestradioapp;

/**
 * The type under which the stations hold the cache side of their service connection.
 * AudioCacheService implements it; it asks for nothing of its own.
 */
public interface AsyncInfoTask {
}
