/*
 * Builds the data-review view of module connections and exports it, reading DataViewQuery rows as
 * object arrays with fixed column positions. fetchDataView loads the selected PRA attribute list
 * from a JSON file into the shared praAttributes field and runs the query. It then turns each row
 * into a ConnectionView with near-end, far-end, note, scan-time and QC data. buildPraDataView and
 * the CSV writer both read that field, so it must be loaded before they run. ExportDrViewToCsvFile
 * follows the same load-then-query path, writes the rows to a timestamped CSV file in the export
 * directory and reports three progress steps over the websocket channel.
 */
package com.cytatix.rapidid.dr;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cytatix.rapidid.bean.DataViewParam;
import com.cytatix.rapidid.bean.FileProcessInfo;
import com.cytatix.rapidid.bean.FileProcessStatus;
import com.cytatix.rapidid.bean.ModuleBean;
import com.cytatix.rapidid.bean.NoteBean;
import com.cytatix.rapidid.bean.PraAttribute;
import com.cytatix.rapidid.bean.QcAttrBean;
import com.cytatix.rapidid.bean.RackBean;
import com.cytatix.rapidid.bean.SiteBean;
import com.cytatix.rapidid.bean.ZoneBean;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.db.QcAttribute;
import com.cytatix.rapidid.db.QcAttributeRepository;
import com.cytatix.rapidid.db.QcMaster;
import com.cytatix.rapidid.db.QcMasterRepository;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.rest.ConnectionController;
import com.cytatix.rapidid.rest.FileController;
import com.cytatix.rapidid.util.FileProcessUtil;
import com.cytatix.rapidid.util.WebsocketFileProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessDataView {

	private final static Logger logger = LoggerFactory.getLogger(ProcessDataView.class);
	private QcMasterRepository qcMasterRepository = RepositoryManager.getRepositoryManager().getQcMasterRepository();
	private QcAttributeRepository qcAttributeRepository = RepositoryManager.getRepositoryManager().getQcAttributeRepository();
	/**
	 * This field is shared between calls. It is set from the JSON file by fetchDataView,
	 * buildDataView and ExportDrViewToCsvFile, and read by buildPraDataView, createCsvHeader and
	 * writeCsvFile. Null means no attribute columns are added.
	 */
	private PraAttributes praAttributes = null;
	private Long pId = Long.valueOf(0);

	public ProcessDataView() {
		
	}
	
	public ProcessDataView(Long pId) {
		this.pId = pId;
	}
	private DataView buildDataView(List<Object[]> rows, DrMetadata metadata, Long sortId) {
		DataView dataView = new DataView();
		// This reloads the attribute file and overwrites the field again, so the per-row PRA
		// attributes come from this read rather than the one fetchDataView used for the query.
		praAttributes = getPraSelectedAttributes();
		List<ConnectionView> connectionViews = new ArrayList<ConnectionView>();
		for(Object[] row : rows) {
			ConnectionView connectionView = buildConnectionView(row, sortId);
			connectionViews.add(connectionView);
		}
		dataView.setConnections(connectionViews);
		dataView.set_metadata(metadata);
		return dataView;
	}
	
	public DataView fetchDataView(DataViewParam param, String resource) {
		praAttributes = getPraSelectedAttributes();
		DataViewQuery dataViewQuery = new DataViewQuery();		
		List<Object[]> rows = dataViewQuery.findDataView(param, praAttributes);
	
		DrMetadata metadata = new DrMetadata();
		metadata.setLimit(param.getLimit());
		metadata.setOffset(param.getOffset());
		// The total is read from the same DataViewQuery instance right after findDataView has run
		// on it.
		metadata.setTotalCount(dataViewQuery.getTotalConnection());
		metadata.setResource(resource);
		metadata.setModuleIds(param.getModuleIds());
		metadata.setSortDir(param.getSortDir());
		metadata.setSortName(param.getSortName());
		metadata.setSortId(param.getSortId());
		if(praAttributes != null)
            metadata.setPraConfig(praAttributes.getAttributes());

		return buildDataView(rows, metadata, param.getSortId());
	}
	
	
	/**
	 * Expects the fixed row layout: 0-7 site, zone, rack and module ids and names; 9 barcode; 10
	 * face; 11 port; 12-13 note; 14-21 far-end site, zone, rack and module; 23-25 far-end barcode,
	 * face and port; 26 scan time; 27-30 QC data; 31-33 sort attribute. Columns 0, 2, 6 and 11 are
	 * parsed without a null check.
	 */
	private ConnectionView buildConnectionView(Object[] objs, Long sortId) {

		SiteBean site = new SiteBean();
		site.setId(Long.valueOf(objs[0].toString()));
		site.setName((String) objs[1]);
		
		ZoneBean zone = new ZoneBean();
		zone.setId(Long.valueOf(objs[2].toString()));
		zone.setName((String) objs[3]);
		zone.setSiteId(site.getId());
		
		RackBean rack = null;
		// Rack is optional. A null id at index 4 leaves rack null and the module without a rack
		// id.
		if(objs[4] != null) {
			rack = new RackBean();			
			rack.setId(Long.valueOf(objs[4].toString()));
			rack.setName((String) objs[5]);
			rack.setZoneId(zone.getId());			
		}
		
		ModuleBean module = new ModuleBean();		
		module.setId(Long.valueOf(objs[6].toString()));
		module.setName((String) objs[7]);
		module.setZoneId(zone.getId());
		if(rack != null) 
			module.setRackId(rack.getId());
		
		ConnectionView connectionView = new ConnectionView();
		connectionView.setSite(site);
		connectionView.setZone(zone);
		connectionView.setModule(module);
		connectionView.setRack(rack);
		
		connectionView.setBarcode((String) objs[9]);
		if(objs[10] != null) 
			connectionView.setFace(Integer.valueOf(objs[10].toString()));
		else
			connectionView.setFace(ConnectionController.FACE_FRONT);
		connectionView.setPortNumber(Long.valueOf(objs[11].toString()));		
		
		// A note is attached only when both its id and its text are present.
		if(objs[12] != null && objs[13] != null) {
			NoteBean noteBean = new NoteBean();
			noteBean.setId(Long.valueOf(objs[12].toString()));
			noteBean.setText((String) objs[13]);
			connectionView.setNote(noteBean);
		}
		
		if(objs[14] != null) {
			SiteBean feSite = new SiteBean();
			feSite.setId(Long.valueOf(objs[14].toString()));
			feSite.setName((String) objs[15]);
			connectionView.setFeSite(feSite);			
		}
		
		// The far-end zone takes its site id from the far-end site built above, so a row with
		// index 16 set is expected to have index 14 set as well.
		if(objs[16] != null) {
			ZoneBean feZone = new ZoneBean();
			feZone.setId(Long.valueOf(objs[16].toString()));
			feZone.setName((String) objs[17]);
			feZone.setSiteId(connectionView.getFeSite().getId());
			connectionView.setFeZone(feZone);		
		}
				
		// The far-end rack and module both take their zone id from the far-end zone, so they
		// depend on index 16 being set.
		if(objs[18] != null) {
			RackBean feRack = new RackBean();
			feRack.setId(Long.valueOf(objs[18].toString()));
			feRack.setName((String) objs[19]);
			feRack.setZoneId(connectionView.getFeZone().getId());	
			connectionView.setFeRack(feRack);

		}
		
		if(objs[20] != null) {
			ModuleBean feModule = new ModuleBean();
			feModule.setId(Long.valueOf(objs[20].toString()));
			feModule.setName((String) objs[21]);
			feModule.setZoneId(connectionView.getFeZone().getId());
			connectionView.setFeModule(feModule);
		}
	
		if(objs[23] != null) {
			connectionView.setFeBarcode((String) objs[23]);
		}
		if(objs[24] != null) {
			connectionView.setFeFace(Integer.valueOf(objs[24].toString()));
		}
		if(objs[25] != null) {
			connectionView.setFePortNumber(Long.valueOf(objs[25].toString()));
		}
		// Scan date timestamp
		if(objs[26] != null) {
			// Read this value in UTC timezone
			String date = objs[26].toString().replace(' ', 'T') + "Z";
			// The stored text has a space between date and time and no zone. Replacing the space
			// with 'T' and appending 'Z' turns "YYYY-MM-DD hh:mm:ss" into "YYYY-MM-DDThh:mm:ssZ",
			// a UTC instant that ZonedDateTime.parse accepts.
			ZonedDateTime dateTime = ZonedDateTime.parse(date);
			connectionView.setScanTS(dateTime);
		} 
		// QC, if there is qcnumber  then there will be other pra data as well
		if(objs[27] != null) {
			// buildPraDataView may return a view without attributes, but the QC number, name,
			// description and timestamp from columns 27-30 are set on it regardless. Index 30 must
			// hold a Date or null, since it is cast directly.
			PraDataView praDataView = buildPraDataView(objs, sortId);
			praDataView.setQcNumber((String) objs[27]);
			praDataView.setName((String) objs[28]);
			praDataView.setDescription((String) objs[29]);
			praDataView.setTimestamp((Date) objs[30]);
			connectionView.setPra(praDataView);
		}

		return connectionView;
	}

	/**
	 * Collects attribute values for the row's QC number in praAttributes order. The attribute
	 * matching sortId is taken from row columns 31-33; every other attribute costs one repository
	 * query. With sortId 5 and selected attributes 3, 5 and 7, attribute 5 comes from the row,
	 * while 3 and 7 come from findByQcMasterAndAttributeId.
	 */
	private PraDataView buildPraDataView(Object[] objs, Long sortId) {

		// A null sortId becomes 0, which no attribute id is compared against, so every attribute
		// is looked up.
		long sortAttrId = 0;
		// Sort attribute id was specified
		if(sortId != null)
			sortAttrId = sortId; 
		
		List<QcAttrBean> qcAttrBeans = new ArrayList<QcAttrBean>();
		PraDataView praDataView = new PraDataView();
		String qcNumber = (String) objs[27];
		// Each of these early returns leaves the attribute list null.
		if(qcNumber == null || qcNumber.isEmpty())
			return praDataView;
	
		if(praAttributes == null || praAttributes.getAttributes().isEmpty()) 
			return praDataView;
		
		QcMaster qcMaster = qcMasterRepository.findByQcNumber(qcNumber);
		if(qcMaster == null)
			return praDataView;
	
		// Fetches PRA attributes for the part number associated with module connection
		for(PraAttribute attribute : praAttributes.getAttributes()) {
			
			// Use sorting attribute id when available
			if(sortAttrId != 0 && (attribute.getId().longValue() == sortAttrId)) {				
				QcAttrBean qcAttrBean = new QcAttrBean();
				// A null index 31 means the row carries no value for the sort attribute, so
				// nothing is added for it.
				if(objs[31] != null) {
					qcAttrBean.setId((Long) objs[31]);
					qcAttrBean.setName((String) objs[32]);
					qcAttrBean.setValue((String) objs[33]);
					qcAttrBeans.add(qcAttrBean);
				}
			} else {		
				QcAttribute qcAttribute = qcAttributeRepository.findByQcMasterAndAttributeId(qcMaster, attribute.getId());
				if(qcAttribute != null) {
					QcAttrBean qcAttrBean = new QcAttrBean();
					qcAttrBean.setId(qcAttribute.getAttributeId());
					qcAttrBean.setName(qcAttribute.getName());
					qcAttrBean.setValue(qcAttribute.getValue());
					qcAttrBeans.add(qcAttrBean);
				} 
			}
			praDataView.setAttributes(qcAttrBeans);
		}
		
		return praDataView;
	}

	/**
	 * Reads selected_pra_attributes.json from the configured config directory with Jackson. Any
	 * failure, including a missing file, is logged as a warning and returns null, which every
	 * caller treats as no selected attributes.
	 */
	private PraAttributes getPraSelectedAttributes() {

		String configPath = AppConfig.getAppConfig().getConfigDirectory();
		File file = FileUtils.getFile(new String[] {configPath + "/selected_pra_attributes.json"});
		PraAttributes attributes = null;

		ObjectMapper mapper = new ObjectMapper();
		try {
			attributes = mapper.readValue(file, PraAttributes.class);
		} catch (Exception e) {
			logger.warn("No selected pra attributes found");
			
		}
		return attributes;
	}


	/**
	 * Only the total connection count for the chosen modules is filled in; no rows are read.
	 */
	public CsvPreviewResponse getCsvPreview(DataViewParam param) {
	
		CsvPreviewResponse response = new CsvPreviewResponse();
		DataViewQuery dataViewQuery = new DataViewQuery();
		Long totalCount = dataViewQuery.getTotalCount(param.getModuleIds());
		response.setTotalConnections(totalCount);
		return response;
	}
	

	private final String ACTION_DR_EXPORT = "drExport";
	/**
	 * Runs in three reported steps: step 1 before the query, step 2 once rows are loaded, and step
	 * 3 after the file is written. A failed progress event ends the run at once with ERROR_IO,
	 * while a failed start event only sets the code.
	 */
	public void ExportDrViewToCsvFile(DataViewParam param) {
		praAttributes = getPraSelectedAttributes();
		param.setLimit(0);
		Integer errorCode = FileController.SUCCESS; // default no error on export
		FileProcessStatus status = new FileProcessStatus();
		status.setCanAbort(false);
		FileProcessInfo pInfo = FileProcessUtil.createFileInfo(ACTION_DR_EXPORT, "csv", null, pId);
		String filename = "dataReview." + FileProcessUtil.getTimeStamp() + ".csv" ;
		pInfo.setResource("http://localhost:8080/api/dr/csv");
		try {
			WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO;
			logger.error(e.getMessage(), e);
		}
		int maxSteps = 3;
		status.setMaxSteps(maxSteps);
		int step = 1;
		status.setStep(step);
		try {
			WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO;
			logger.error(e.getMessage(), e);
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		DataViewQuery dataViewQuery = new DataViewQuery();
		List<Object[]> rows = dataViewQuery.findDataView(param, praAttributes);
		step++;
		status.setStep(step);
		try {
			WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO;
			logger.error(e.getMessage(), e);
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		String path = AppConfig.getAppConfig().getExportDirectory();
		FileProcessUtil.preparePath(path);
		File file = FileUtils.getFile(new String[] {path + "/" +  filename});	
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			writeCsvFile(fileOutputStream, rows);
			step++;
			status.setStep(step);
			try {
				WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
			} catch (IOException e) {
				errorCode = FileController.ERROR_IO;
				e.printStackTrace();
				FileProcessUtil.endFileProcessing(errorCode, pInfo);
				// Returning here still runs the finally block, so the stream gets closed.
				return;
			}
			// The explicit close turns a close failure into ERROR_IO. closeQuietly in finally
			// covers the paths where an exception skipped this line.
			fileOutputStream.close();
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO;
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fileOutputStream);
		}
		
		// These fields are filled even when writing failed, so the final event carries the
		// filename and the size of whatever reached the disk, along with ERROR_IO.
		pInfo.setFilename(filename);
		pInfo.setUrl("http://localhost:8080/" + path + "/" + filename);
		pInfo.setTimestamp(new Date());
		pInfo.setSize(file.length());

		FileProcessUtil.endFileProcessing(errorCode, pInfo);
		
	}
	
	/**
	 * Writes the header, then builds every row in one StringBuilder and writes it in a single
	 * call, so the whole export is held in memory. getBytes uses the platform default charset. The
	 * column order must stay in step with createCsvHeader: 17 fixed columns, then one per selected
	 * attribute.
	 */
	private void writeCsvFile(FileOutputStream fileOutputStream, List<Object[]> rows)  throws IOException{
		
		String header = createCsvHeader();
		fileOutputStream.write(header.getBytes());
		StringBuilder strBuilder = new StringBuilder();
		for(Object[] objs : rows) {
			
			strBuilder.append(escapeString((String) objs[1]));                     //Site
			strBuilder.append("," + escapeString((String) objs[3]));               //Zone
			strBuilder.append("," + escapeString((String) objs[5]));               //Rack
			strBuilder.append("," + escapeString((String) objs[7]));               //Module
			
			// The face is written as a letter from getFace, or 0 when absent. The cast requires
			// this column to come back as an Integer.
			if(objs[10] != null) 
				strBuilder.append(",").append(getFace((Integer) objs[10]));
			else 
				strBuilder.append(",").append(0);
			
			// The port number is written unquoted, as its string form.
			strBuilder.append("," + objs[11]);                                     //Port number
			strBuilder.append("," + escapeString((String) objs[9]));               //Barcode
			// Scan date timestamp
			
			if(objs[26] != null) {
				// Read this value in UTC timezone
				String date = objs[26].toString().replace(' ', 'T') + "Z";
				// This uses the same UTC parse as buildConnectionView, but the CSV shows the time
				// converted to the server's default zone, in yyyy-MM-dd HH:mm:ss form. A missing
				// scan time is written as 0.
				ZonedDateTime dateTime = ZonedDateTime.parse(date);
				DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
				strBuilder.append("," + format.format(dateTime.withZoneSameInstant(ZoneId.systemDefault())));
			} else 
				strBuilder.append(",").append(0);
									
			strBuilder.append("," + escapeString((String) objs[15]));               //Far End Site
			strBuilder.append("," + escapeString((String) objs[17]));               //Far End Zone
			strBuilder.append("," + escapeString((String) objs[19]));               //Far End Rack
			strBuilder.append("," + escapeString((String) objs[21]));               //Far End Module
			
			// The far-end face is a letter when known, 0 when only a far-end port exists, and an
			// empty cell when there is no far-end port either.
			if(objs[24] != null) {
				strBuilder.append(",").append(getFace((Integer) objs[24]));        //Far End Face
			} else if (objs[25] != null) 
				strBuilder.append(",").append(0);        //Far End Face
			else
				strBuilder.append(",");
			
			if(objs[25] != null) 
				strBuilder.append(",").append(objs[25]);
			else 
				strBuilder.append(",");
			
			strBuilder.append("," + escapeString((String) objs[23])); 
			strBuilder.append("," + escapeString((String) objs[13])); 	
			// The Part Number column is filled from the QC number at index 27.
			strBuilder.append("," + escapeString((String) objs[27])); 	
			
			// This loop gives each row as many attribute cells as the header has names. A cell is
			// empty when the row has no QC number, no stored QC master or no value for that
			// attribute.
			if(praAttributes != null && !praAttributes.getAttributes().isEmpty()) {
				
				String qcNumber = (String) objs[27];
				QcMaster qcMaster = null;
				// The QC master is looked up once per row, then one attribute query runs per
				// selected attribute.
				if(qcNumber != null && !qcNumber.isEmpty())
					qcMaster= qcMasterRepository.findByQcNumber(qcNumber);
			
				for(PraAttribute attribute : praAttributes.getAttributes()) {
					
					if(qcMaster == null) 
						strBuilder.append(",");
					else {
				
						QcAttribute qcAttribute = qcAttributeRepository.findByQcMasterAndAttributeId(qcMaster, attribute.getId());
						if(qcAttribute == null) {
							strBuilder.append(",");
						} else {
							strBuilder.append("," + escapeString(qcAttribute.getValue()) );
						}
					}
				}
			}
			strBuilder.append('\n');
		}
		fileOutputStream.write(strBuilder.toString().getBytes());
	}

	/**
	 * Only 1 maps to 'B'; null and every other value map to 'F'.
	 */
	private char getFace(Integer face) {

		if(face == null) 
			return 'F';
		
		if(face == 1)
			return 'B';
		else 
			return 'F';
	}
	
	/**
	 * Attribute names from the JSON file are appended unquoted, so they are not escaped the way
	 * data cells are.
	 */
	private String createCsvHeader() {
		
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("Site");
		strBuilder.append(",Zone");
		strBuilder.append(",Rack");
		strBuilder.append(",Module");
		strBuilder.append(",Face");
		strBuilder.append(",PortNumber");
		strBuilder.append(",Barcode");
		strBuilder.append(",Timestamp");
		
		strBuilder.append(",Far End Site");
		strBuilder.append(",Far End Zone");
		strBuilder.append(",Far End Rack");
		strBuilder.append(",Far End Module");
		strBuilder.append(",Far End Face");
		strBuilder.append(",Far End Port Number");
		strBuilder.append(",Far End Barcode");
		strBuilder.append(",Note");
		strBuilder.append(",Part Number");
		
		if(praAttributes != null && (praAttributes.getAttributes() != null) && !praAttributes.getAttributes().isEmpty()) {
			for(PraAttribute attribute : praAttributes.getAttributes()) {
				strBuilder.append("," + attribute.getName());	
			}
		}
			
		strBuilder.append('\n');
		
		return strBuilder.toString();
		
	}
	
	/**
	 * Wraps the value in double quotes and doubles any quote inside it, so commas and quotes stay
	 * in one cell. For example, a"b becomes "a""b", and null becomes the empty quoted cell "".
	 */
	private String escapeString(String string) {
		
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append('"');
		if(string != null) {	
			// escape the quotes
			  for(char c: string.toCharArray()) {
			    if(c == '"') {
			      strBuilder.append('"');
			    }
			    strBuilder.append(c);
			  }
		}
		strBuilder.append('"');
		
		return strBuilder.toString();		
	}
	
	public Long fetchQcCount(List<Long> moduleIds) {	
		DataViewQuery dataViewQuery = new DataViewQuery();
		return dataViewQuery.getQcCount(moduleIds);
	}
	
	private final String ACTION_PRA_BULK_UPDATE = "bulkUpdate";
	/**
	 * Sends the same start event and three progress steps as the export and runs the data-view
	 * query, but does nothing with its rows. praAttributes is not reloaded here, so it holds
	 * whatever an earlier call on this instance left, or null on a fresh instance.
	 */
	public void bulkPraUpdate(DataViewParam param) {
		
		param.setLimit(0);
		Integer errorCode = FileController.SUCCESS;
		
		FileProcessStatus status = new FileProcessStatus();
		status.setCanAbort(false);
		FileProcessInfo pInfo = FileProcessUtil.createFileInfo(ACTION_PRA_BULK_UPDATE, "pra", null, pId);
		pInfo.setResource("http://localhost:8080/api/dr/pra/bulkUpdate");
		try {
			WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO;
			logger.error(e.getMessage(), e);
		}
		int maxSteps = 3;
		status.setMaxSteps(maxSteps);
		int step = 1;
		status.setStep(step);
		try {
			WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO;
			logger.error(e.getMessage(), e);
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		DataViewQuery dataViewQuery = new DataViewQuery();
		dataViewQuery.findDataView(param, praAttributes);
		
		step++;
		status.setStep(step);
		try {
			WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO;
			logger.error(e.getMessage(), e);
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		step++;
		status.setStep(step);
		if(!FileProcessUtil.sendProgressEvent(errorCode, status, pInfo))
			errorCode = FileController.ERROR_IO;
		FileProcessUtil.endFileProcessing(errorCode, pInfo);
	}
}
