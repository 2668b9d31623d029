package com.cytatix.rapidid.dr;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import org.springframework.stereotype.Component;

/**
 * Hands out application-managed EntityManagers from Spring's EntityManagerFactory; the caller closes
 * each one and drives its transactions.
 */
@Component
public class EntityManagerF {

	private static EntityManagerF instance = null;

	private final EntityManagerFactory entityManagerFactory;

	public EntityManagerF(EntityManagerFactory entityManagerFactory) {
		this.entityManagerFactory = entityManagerFactory;
		instance = this;
	}

	public static EntityManagerF getInstance() {
		return instance;
	}

	public EntityManager getEntityManager() {
		return entityManagerFactory.createEntityManager();
	}
}
