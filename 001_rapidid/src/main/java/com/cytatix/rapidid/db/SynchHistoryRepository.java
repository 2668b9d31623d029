package com.cytatix.rapidid.db;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface SynchHistoryRepository extends CrudRepository<SyncHistory, Long> {
	/**
	 * Null when no run has this sync id.
	 */
	SyncHistory findBySyncId(UUID syncId);

	/**
	 * The latest run, or null when there is none.
	 */
	SyncHistory findTopByOrderByIdDesc();
}
