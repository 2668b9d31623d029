package com.cytatix.rapidid.export;

import com.cytatix.rapidid.bean.Header;
import com.cytatix.rapidid.db.QcMaster;
import com.cytatix.rapidid.db.Site;

import java.util.List;

/**
 * Root object of the data export file: the header, the site with its zones and the PRA data of
 * the cables in it. Unknown properties are refused when reading, which is how an upload that is not
 * a data file (a mobile file, say) is told apart.
 */
public class RpcData {
    private Header header;
    private Site site;
    private List<QcMaster> praData;

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public List<QcMaster> getPraData() {
        return praData;
    }

    public void setPraData(List<QcMaster> praData) {
        this.praData = praData;
    }
}
