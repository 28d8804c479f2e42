/*
 * Keeps a CMDCrypto connection pool filled from a directory service when the Config is marked
 * cloudVSM. The constructor takes the first two configured entries as master and slave directory
 * servers, removes them from the pool list, runs one blocking query, then starts a daemon timer
 * that repeats it. Each query works out how many connections the pool still lacks and posts a
 * request for that many to the master, falling back to the slave and, on the first run only, to a
 * file cache. handleConfig turns the returned server list into HSMInfo entries, added to the
 * Config at start-up and to the live crypto afterwards.
 */
package com.quatetix.devicev4.crypto_hsm.config;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.sds.CMDCrypto;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.FileUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import com.quatetix.net.util.HttpUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CloudVsmManagement {
    private Logger logger = CryptoLogger.logger;
    /**
     * Filled with the directory server's IP and port; the request is a plain HTTP POST with a JSON
     * body.
     */
    public static final String QUERY_URL = "http://%s:%s/gslb/v1/server/getList";
    private HSMInfo masterVSM;
    private HSMInfo slaveVSM;
    private CMDCrypto crypto = null;
    private Config config = null;
    private Timer timer;
    /**
     * Connections still missing: the configured pool size minus the pool sizes of status-0
     * entries, recomputed on each query and handed out in units of 10.
     */
    private int needCount = 0;
    /**
     * Filter setting of the last query; it becomes false only when a filtered query came back
     * empty and was retried without the filter.
     */
    private boolean filterFlag = false;

    public CloudVsmManagement(CMDCrypto crypto, Config config) throws ConfigException {
        // With cloud mode off, nothing is stored and no timer starts, so release does nothing.
        if( !config.isCloudVSM() )
            return;
        this.crypto = crypto;
        this.config = config;

        //初始化配置文件中配置的vsm列表
        List<HSMInfo> hsmInfoList = config.getHsmInfoList();
        // Starts at 1 because Config leaves slot 0 unused. Every non-null entry is cleared,
        // including any beyond the second, so the directory servers never count toward the pool.
        for( int i=1; i<hsmInfoList.size(); i++  ){
            HSMInfo hsmInfo = hsmInfoList.get(i);
            if( hsmInfo != null ) {
                if( masterVSM == null ){
                    masterVSM = hsmInfo;
                }
                else if( slaveVSM == null ){
                    slaveVSM = hsmInfo;
                }
                hsmInfoList.set(i, null);
            }
        }

        needCount = config.getPoolSize();
        // Runs synchronously; a ConfigException here leaves the constructor before any timer
        // exists.
        queryHsmList(true);
        // A daemon thread, so the timer never keeps the JVM alive.
        timer = new Timer("CloudVsmManagement", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    queryHsmList( false );
                } catch (ConfigException e) {
                    logger.log(Level.SEVERE, "Query vsm list error", e);
                }
            }
        },60000, 10000);
    }


    /**
     * Synchronized so the initial run and timed runs never interleave over needCount, filterFlag
     * and the shared Config list.
     */
    private synchronized void queryHsmList( boolean initialize ) throws ConfigException {
        if( logger.isLoggable(Level.SEVERE) ) {
            config.getHsmInfoList().stream().filter(x->x != null).forEach(x->{
                logger.severe("-----" + x);
            });
        }

        JSONObject result = null;
        HSMInfo hsmInfo = null;

        // The cache file sits in the log file's directory as vsm.cache.
        String cacheFile = FileUtil.getFileDirectory(config.getLogFile()) + "/vsm.cache";

        //优先从masterVSM中获取，如果失败，则从slaveVSM中获取，仍然失败，使用缓存中的数据
        try {
            hsmInfo = masterVSM;
            result = queryHsmList(masterVSM, true);
            // Null or empty means no connections are needed, or fewer than 10, so nothing is
            // cached or changed this round.
            if( result == null || result.isEmpty() )
                return;

            //缓存数据
            FileUtil.writeData(cacheFile, result.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Query vsm list from master error, and try slave", e);
            try {
                // The credentials template falls back to the master when there is no slave;
                // querying the null slave then throws ConfigException, which lands in the cache
                // branch.
                hsmInfo = slaveVSM != null ? slaveVSM : masterVSM;
                result = queryHsmList(slaveVSM, true);
                if( result == null || result.isEmpty() )
                    return;

                //缓存数据
                FileUtil.writeData(cacheFile, result.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | ConfigException ioe) {
                logger.log(Level.WARNING, "Query vsm list from master error, and try cache", e);
                //仅在初始化时使用缓存
                if (initialize) {
                    byte[] cache = FileUtil.readData(cacheFile);
                    if (cache != null)
                        result = new JSONObject(new String(cache, StandardCharsets.UTF_8));
                }

                if (result == null)
                    throw new ConfigException("Get vsm list error");
            }
        }

        handleConfig( hsmInfo, result, initialize, filterFlag);
    }



    private JSONObject queryHsmList( HSMInfo hsmInfo, boolean filter ) throws ConfigException, IOException {

        if( hsmInfo == null )
            throw new ConfigException("Cloud HSM is null");

        this.filterFlag = filter;

        AtomicInteger usefulCount = new AtomicInteger();
        List<HSMInfo> hsmInfoList = this.config.getHsmInfoList();
        List<String> ipList = new ArrayList<>();

        hsmInfoList.forEach(x -> {
            if( x == null )
                return;
            // Status-0 entries count as working capacity, and status-3 entries are removed from
            // the running crypto. Every non-null entry's IP goes into ipList.
            if (x.getStatus() == 0) {
                usefulCount.addAndGet(x.getPoolSize());
            } else if (x.getStatus() == 3) {
                try {
                    crypto.delHsm(x.getIndex());
                } catch (CryptoException e) {
                    logger.log(Level.SEVERE, "fail to delete bad hsm", e);
                }
            }
            ipList.add(x.getIp());
        });

        // Example: poolSize 50 with two working entries of 10 gives needCount 30, so node is 3
        // below.
        this.needCount = this.config.getPoolSize() - usefulCount.get();

        //使用vsm.ini中配置的HSM既可以查询，则不需要查询
        if( this.needCount <= 0 )
            return null;

        int node = (this.needCount / 10);  // 10 connections per node
        int conn = 10;
        // A needCount of 1 to 9 gives node 0, and that shortfall is left unfilled.
        if( node <= 0 ) {
            logger.severe("node < 1, not work" );
            return null;
        }

        JSONObject queryParam = new JSONObject();
        queryParam.put("node", node);
        queryParam.put("conn", conn);
        if( filter )
            queryParam.put("iplist", ipList.toArray(new String[]{}));


        //组装URL
        String url = String.format(QUERY_URL, hsmInfo.getIp(), hsmInfo.getPort());
        if (logger.isLoggable(Level.INFO)) {
            logger.info("URL:" + url);
            logger.info("request:" + queryParam);
        }

        String responseData = HttpUtil.doPost(url, queryParam.toString());

        if (logger.isLoggable(Level.INFO)) {
            logger.info("URL:" + url);
            logger.info("response:" + responseData);
        }

        JSONObject response = new JSONObject(responseData);
        if( response.getInt("status") != 0 )
            throw new ConfigException("Fail to query vsm list from " + hsmInfo.getIp() + ", return message :" + response.getString("message"));

        JSONObject result = response.getJSONObject("result");
        // An empty filtered list triggers one retry without iplist; that call passes false, so the
        // recursion stops there.
        if( filter && result.getJSONArray("server_list").isEmpty() ) {
            return queryHsmList( hsmInfo, false );
        }

        return result;
    }




    private void handleConfig( HSMInfo hsmInfo, JSONObject result, boolean initialize, Boolean filter ) throws ConfigException {
        JSONArray serverList = result.getJSONArray("server_list");

        if( serverList.isEmpty() ) {
            logger.severe("No server in response, and handleConfig do nothing" );
            return;
        }

        // Example: needCount 50 with 3 servers gives nodeSize 3, s1 1 and s2 2, so the first three
        // servers get 20, 20 and 10 connections, 50 in all.
        int nodeSize = Math.min(this.needCount/10, serverList.length());
        int s1 = this.needCount/10/nodeSize;
        int s2 = this.needCount/10%nodeSize;

        Iterator<Object> iterator = serverList.iterator();
        while ( iterator.hasNext()){
            if( nodeSize-- <= 0 ) break;
            JSONObject server = (JSONObject) iterator.next();
            String ip = server.getString("ip");
            int port = server.getInt("port");

            int conn_will = (s1 + ( (s2--)>0 ? 1 : 0 )) * 10;

            // New entries are created at start-up or when the filtered query returned servers;
            // otherwise the servers are matched by IP against the existing list.
            if( initialize || filter) {
                HSMInfo info = new HSMInfo(ip, port, hsmInfo.getPasswd(),
                        hsmInfo.getConnectTimeout(), hsmInfo.getServiceTimeout(),
                        hsmInfo.getHeartbeat());
                info.setLoginProtocol(hsmInfo.getLoginProtocol());
                info.setPoolSize(conn_will);
                info.setSsl(hsmInfo.isSsl());
                info.setJsseProvider(hsmInfo.getJsseProvider());
                info.setJceProvider(hsmInfo.getJceProvider());
                info.setKeyManagerType(hsmInfo.getKeyManagerType());
                info.setTrustManagerType(hsmInfo.getTrustManagerType());
                info.setProtocol(hsmInfo.getProtocol());
                info.setKeyStore(hsmInfo.getKeyStore());
                info.setKeyStoreType(hsmInfo.getKeyStoreType());
                info.setKeyStorePassword(hsmInfo.getKeyStorePassword());
                info.setTrustKeyStore(hsmInfo.getTrustKeyStore());
                info.setTrustKeyStoreType(hsmInfo.getTrustKeyStoreType());
                info.setTrustKeyStorePassword(hsmInfo.getTrustKeyStorePassword());
                info.setIncludeCipherSuiteFilter(hsmInfo.getIncludeCipherSuiteFilter());
                info.setExcludeCipherSuiteFilter(hsmInfo.getExcludeCipherSuiteFilter());

                info.setStatus(0);
                if (initialize) {
                    // At start-up the entry only joins the Config; addHsmInfo returns false for an
                    // IP already present, and that result is ignored.
                    this.config.addHsmInfo(info);
                }
                else {
                    try {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.info("add HSM " + info);
                        }
                        this.crypto.addHsm(info);
                    } catch (CryptoException e) {
                        logger.log(Level.SEVERE, "Fail to add vsm", e);
                    }
                }
            }
            else {
                //modify
                config.getHsmInfoList().stream().filter(x ->
                {
                    return x != null && x.getIp().equals(ip);
                }).findFirst().ifPresent(x -> {
                    x.setPoolSize(x.getPoolSize() + conn_will);
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("modify HSM " + x);
                    }
                });
            }
        }

        // On timed runs, every entry whose status is not 0 is deleted from the crypto, and
        // failures are ignored.
        if( !initialize ){
            config.getHsmInfoList().stream().filter(x ->
            {
                return x != null && x.getStatus() != 0;
            }).forEach(x->{
                try {
                    if( logger.isLoggable(Level.INFO) ) {
                        logger.info("Delete HSM " + x + " from pool");
                    }
                    crypto.delHsm(x.getIndex());
                } catch (CryptoException e) {
                }
            });
        }
    }



    /**
     * Clearing the field after cancelling makes a second call do nothing.
     */
    public void release() {
        if( timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
