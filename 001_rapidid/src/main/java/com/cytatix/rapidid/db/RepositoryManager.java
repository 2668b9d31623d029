package com.cytatix.rapidid.db;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Spring bean that also publishes itself through a static accessor, so classes outside Spring,
 * such as Backup, can reach the repositories and data source.
 */
@Component
public class RepositoryManager {

	/**
	 * Holds the last constructed instance; it stays null until Spring creates the bean.
	 */
	private static RepositoryManager repositoryManager = null;
	private NoteRepository noteRepository;
	private ModuleRepository moduleRepository;
	private ZoneRepository zoneRepository;
	private ConnectionRepository connectionRepository;
	private SettingRepository settingRepository;
	private SiteRepository siteRepository;
	private QcMasterRepository qcMasterRepository;
	private QcAttributeRepository qcAttributeRepository;
	private PraAttributeRefRepository praAttributeRefRepository;
	private DataSource dataSource;
	private JdbcTemplate jdbcTemplate;
	private AppVersionRepository appVersionRepository;
	private RackRepository rackRepository;
	private DeletedReferenceRepository deletedReferenceRepository;

	/**
	 * Registers itself when constructed, before setter injection runs, so its repositories are
	 * briefly null even though the static accessor already returns it.
	 */
	private RepositoryManager() {
		repositoryManager = this;
	}

	/**
	 * Returns null before the context has created this bean. Do not call it from static
	 * initializers.
	 */
	public static RepositoryManager getRepositoryManager() {
		return repositoryManager;
	}

	/**
	 * @return the noteRepository
	 */
	public final NoteRepository getNoteRepository() {
		return noteRepository;
	}

	/**
	 * @param noteRepository the noteRepository to set
	 */
	@Autowired
	public void setNoteRepository(NoteRepository noteRepository) {
		this.noteRepository = noteRepository;
	}

	/**
	 * @return the moduleRepository
	 */
	public final ModuleRepository getModuleRepository() {
		return moduleRepository;
	}

	/**
	 * @param moduleRepository the moduleRepository to set
	 */
	@Autowired
	public void setModuleRepository(ModuleRepository moduleRepository) {
		this.moduleRepository = moduleRepository;
	}

	/**
	 * @return the zoneRepository
	 */
	public final ZoneRepository getZoneRepository() {
		return zoneRepository;
	}

	/**
	 * @param zoneRepository the zoneRepository to set
	 */
	@Autowired
	public void setZoneRepository(ZoneRepository zoneRepository) {
		this.zoneRepository = zoneRepository;
	}

	/**
	 * @return the connectionRepository
	 */
	public final ConnectionRepository getConnectionRepository() {
		return connectionRepository;
	}

	/**
	 * @param connectionRepository the connectionRepository to set
	 */
	@Autowired
	public void setConnectionRepository(ConnectionRepository connectionRepository) {
		this.connectionRepository = connectionRepository;
	}

	/**
	 * @param settingRepository the settingRepository to set
	 */
	@Autowired
	public void setSettingRepository(SettingRepository settingRepository) {
		this.settingRepository = settingRepository;
	}

	/**
	 * @return the settingRepository
	 */
	public final SettingRepository getSettingRepository() {
		return settingRepository;
	}

	/**
	 * @param siteRepository the siteRepository to set
	 */
	@Autowired
	public void setSiteRepository(SiteRepository siteRepository) {
		this.siteRepository = siteRepository;
	}

	/**
	 * @return the siteRepository
	 */
	public final SiteRepository getSiteRepository() {
		return siteRepository;
	}

	/**
	 * @return the qcMasterRepository
	 */
	public QcMasterRepository getQcMasterRepository() {
		return qcMasterRepository;
	}

	/**
	 * @param qcMasterRepository the qcMasterRepository to set
	 */
	@Autowired
	public void setQcMasterRepository(QcMasterRepository qcMasterRepository) {
		this.qcMasterRepository = qcMasterRepository;
	}

	/**
	 * @return the qcAttributeRepository
	 */
	public QcAttributeRepository getQcAttributeRepository() {
		return qcAttributeRepository;
	}

	/**
	 * @param qcAttributeRepository the qcAttributeRepository to set
	 */
	@Autowired
	public void setQcAttributeRepository(QcAttributeRepository qcAttributeRepository) {
		this.qcAttributeRepository = qcAttributeRepository;
	}

	public PraAttributeRefRepository getPraAttributeRefRepository() {
		return this.praAttributeRefRepository;
	}

	/**
	 * @param praAttributeRefRepository the praAttributeRefRepository to set
	 */
	@Autowired
	public void setPraAttributeRefRepository(PraAttributeRefRepository praAttributeRefRepository) {
		this.praAttributeRefRepository = praAttributeRefRepository;
	}

	/**
	 * @return the dataSource
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * @param dataSource the dataSource to set
	 */
	@Autowired
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @return the jdbcTemplate
	 */
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/**
	 * @param jdbcTemplate the jdbcTemplate to set
	 */
	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * Replaces the instance every static caller sees; the Spring-managed bean keeps its own
	 * injected repositories.
	 */
	public static void setRepositoryManager(RepositoryManager repositoryManager) {
		RepositoryManager.repositoryManager = repositoryManager;
	}

	/**
	 * @return the appVersionRepository
	 */

	public AppVersionRepository getAppVersionRepository() {
		return appVersionRepository;
	}

	/**
	 * @param appVersionRepository
	 */

	@Autowired
	public void setAppVersionRepository(AppVersionRepository appVersionRepository) {
		this.appVersionRepository = appVersionRepository;
	}

	/**
	 * @param rackRepository the rackRepository to set
	 */

	@Autowired
	public void setRackRepository(RackRepository rackRepository) {
		this.rackRepository = rackRepository;
	}

	public RackRepository getRackRepository() {
		return rackRepository;
	}

	public DeletedReferenceRepository getDeletedReferenceRepository() {
		return deletedReferenceRepository;
	}

	@Autowired
	public void setDeletedReferenceRepository(DeletedReferenceRepository deletedReferenceRepository) {
		this.deletedReferenceRepository = deletedReferenceRepository;
	}

}
