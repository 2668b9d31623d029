/*
 * Looks up Note rows by cable id, singly or for a list.
 */
package com.cytatix.rapidid.db;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface NoteRepository extends CrudRepository<Note, Long> {

	Note findByCableId(String cableId);

	/**
	 * Returns notes whose cableId is any value in the list.
	 */
	List<Note> findNotesByCableIdIn(List<String> cableIdList);
}
