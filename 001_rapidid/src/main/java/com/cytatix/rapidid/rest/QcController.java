/*
 * Serves GET /api/pra/{qcNumber}, returning a QC record with its attributes as JSON. With no
 * source, it reads the local QcMaster and QcAttribute tables. With source "online", it fetches
 * from QcOnline, passes the result and any local record to saveQc, and returns the fetched bean.
 * Any other source value is rejected with 400.
 */
package com.cytatix.rapidid.rest;

import com.cytatix.rapidid.bean.QcAttrBean;
import com.cytatix.rapidid.bean.QcBean;
import com.cytatix.rapidid.db.QcAttribute;
import com.cytatix.rapidid.db.QcAttributeRepository;
import com.cytatix.rapidid.db.QcMaster;
import com.cytatix.rapidid.db.QcMasterRepository;
import com.cytatix.rapidid.qc.QcOnline;

import java.io.IOException;
import java.net.HttpRetryException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class QcController {

	private static final Logger logger = LoggerFactory.getLogger(QcController.class);

	/**
	 * Joined with the class-level "/api" mapping, this gives the route /api/pra/{qcNumber}.
	 */
	private final String endPoint = "/pra";

	@Autowired
	QcMasterRepository qcMasterRepository;

	@Autowired
	QcAttributeRepository qcAttributeRepository;

	@SuppressWarnings({"unchecked", "rawtypes"})
	@GetMapping(endPoint + "/{qcNumber}")
	public ResponseEntity<?> getPRA(@PathVariable("qcNumber") String qcNumber, @RequestParam(required = false, name = "source") String source) {

		List<QcAttrBean> attrBeans = new ArrayList<>();

		// A missing or empty source parameter selects the local database path.
		if (source==null || source.equals("")) {
			QcMaster qcMaster = qcMasterRepository.findByQcNumber(qcNumber);
			if (qcMaster == null) {
				// An unknown QC number still answers 200, with an empty JSON object string rather
				// than 404.
				return ResponseEntity.ok("{}");
			}

			List<QcAttribute> attributes = qcAttributeRepository.findAllByQcMaster(qcMaster);
			QcBean qc = new QcBean();
			qc.setQcNumber(qcNumber);
			qc.setName(qcMaster.getName());
			qc.setTimestamp(qcMaster.getTimestamp());
			qc.setDescription(qcMaster.getDescription());
			// Each stored attribute is copied into a QcAttrBean, so the response carries only id,
			// name and value.
			for (QcAttribute qcAttribute: attributes) {
				QcAttrBean qca = new QcAttrBean();
				qca.setId(qcAttribute.getAttributeId());
				qca.setName(qcAttribute.getName());
				qca.setValue(qcAttribute.getValue());
				attrBeans.add(qca);
			}
			qc.setAttributes(attrBeans);
			return ResponseEntity.ok(qc);
		}
		else if (source!=null && source.equals("online")){
			// getting data from online
			QcOnline qcOnline = new QcOnline();
			try {
				QcBean qc = qcOnline.getQcData(qcNumber);
				Date date = new Date(System.currentTimeMillis());
				// The local record may be null for a QC number not yet stored; it is fetched only
				// to pass to saveQc.
				QcMaster localQc = qcMasterRepository.findByQcNumber(qcNumber);
				if (qc != null) {
					qcOnline.saveQc(localQc, qc, date);
					return ResponseEntity.ok(qc);
				} else {
					// A null result from the online source is not saved and yields an empty object
					// with 200.
					return ResponseEntity.ok("{}");
				}
			} catch (HttpRetryException e) {
				return new ResponseEntity<>("{}",HttpStatus.INTERNAL_SERVER_ERROR);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		// Any source value other than empty or "online" reaches here.
		return new ResponseEntity<> ("{}", HttpStatus.BAD_REQUEST);
	}
}
