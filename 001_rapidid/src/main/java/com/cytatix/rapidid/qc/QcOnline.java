package com.cytatix.rapidid.qc;

import com.cytatix.rapidid.bean.QcAttrBean;
import com.cytatix.rapidid.bean.QcBean;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.db.PraAttributeRef;
import com.cytatix.rapidid.db.PraAttributeRefRepository;
import com.cytatix.rapidid.db.QcAttribute;
import com.cytatix.rapidid.db.QcAttributeRepository;
import com.cytatix.rapidid.db.QcMaster;
import com.cytatix.rapidid.db.QcMasterRepository;
import com.cytatix.rapidid.db.RepositoryManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Fetches QC records from the PRA host named by the pra.* settings and stores them locally.
 */
public class QcOnline {

	private QcMasterRepository qcMasterRepository = RepositoryManager.getRepositoryManager().getQcMasterRepository();
	private QcAttributeRepository qcAttributeRepository = RepositoryManager.getRepositoryManager().getQcAttributeRepository();
	private PraAttributeRefRepository praAttributeRefRepository = RepositoryManager.getRepositoryManager().getPraAttributeRefRepository();

	public QcOnline() {
	}

	/**
	 * Asks the PRA host for one QC record: a GET of the production url with the request parameters
	 * and the QC number as query, the client id and secret as headers.
	 *
	 * @return the record, or null when the host does not know the QC number
	 * @throws HttpRetryException when the host refuses the credentials
	 */
	public QcBean getQcData(String qcNumber) throws IOException {
		AppConfig config = AppConfig.getAppConfig();
		String query = "type=" + encode(config.getRequest_type())
				+ "&application=" + encode(config.getRequest_application())
				+ "&language=" + encode(config.getRequest_language())
				+ "&function=" + encode(config.getRequest_function())
				+ "&qcNumber=" + encode(qcNumber);
		HttpURLConnection connection = (HttpURLConnection) URI.create(config.getProduction_url() + "?" + query).toURL().openConnection();
		connection.setRequestProperty("client_id", config.getClient_id());
		connection.setRequestProperty("client_secret", config.getClient_secret());
		connection.setRequestProperty("Accept", "application/json");
		try {
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new HttpRetryException("PRA host refused the credentials", status);
			}
			if (status == HttpURLConnection.HTTP_NOT_FOUND) {
				return null;
			}
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("PRA host answered " + status + " for QC " + qcNumber);
			}
			try (InputStream in = connection.getInputStream()) {
				return new ObjectMapper().readValue(in, QcBean.class);
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Stores the record as a QcMaster with the given timestamp and its attributes as QcAttribute
	 * rows; the attributes of an existing local record are replaced. Attribute ids not known yet
	 * get a PraAttributeRef row.
	 *
	 * @param localQc the stored record of this QC number, or null when there is none
	 */
	public void saveQc(QcMaster localQc, QcBean qcBean, Date timestamp) {
		QcMaster qcMaster = localQc;
		if (qcMaster == null) {
			qcMaster = new QcMaster();
			qcMaster.setQcNumber(qcBean.getQcNumber());
		} else {
			qcAttributeRepository.deleteByQcMaster(qcMaster);
		}
		qcMaster.setName(qcBean.getName());
		qcMaster.setDescription(qcBean.getDescription());
		qcMaster.setTimestamp(timestamp);
		qcMasterRepository.save(qcMaster);

		if (qcBean.getAttributes() == null) {
			return;
		}
		for (QcAttrBean attrBean : qcBean.getAttributes()) {
			QcAttribute qcAttribute = new QcAttribute();
			qcAttribute.setQcMaster(qcMaster);
			qcAttribute.setAttributeId(attrBean.getId());
			qcAttribute.setName(attrBean.getName());
			qcAttribute.setValue(attrBean.getValue());
			qcAttributeRepository.save(qcAttribute);

			if (praAttributeRefRepository.findByAttributeId(attrBean.getId()) == null) {
				PraAttributeRef ref = new PraAttributeRef();
				ref.setAttributeId(attrBean.getId());
				ref.setAttributeName(attrBean.getName());
				praAttributeRefRepository.save(ref);
			}
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
