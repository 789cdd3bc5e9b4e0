-- Database schema of an installation: only the tables and columns the built code names.
-- Run statement by statement (split on the semicolon) on a cold start. Unquoted identifiers.
-- Tables created at run time (top-dashboard data tables such as TopApp) are not here.

-- NFAEE installation state
CREATE TABLE NFAEE_Properties (
    ID integer PRIMARY KEY,
    LAST_BUILD_NUMBER integer,
    LAST_CONF_ID bigint,
    INTERFACE_COUNT integer,
    IPSLA_COUNT integer,
    NCM_DEVICE_COUNT integer,
    IPAM_COUNT integer,
    SPM_COUNT integer,
    DPI_COUNT integer,
    CS_TZONE varchar(100),
    DELTA_TIME bigint
);

CREATE TABLE Reporting_Server_Info (
    SERVER_IP varchar(250),
    HTTPS_PORT integer,
    FAIL_OVER_INFO integer NOT NULL DEFAULT 1
);

CREATE TABLE Collector_Properties (
    COLLECTOR_ID integer PRIMARY KEY,
    UNIQUE_ID varchar(250),
    COLLECTOR_NAME varchar(250),
    STATE integer,
    ROUTER_START_ID integer,
    ROUTER_END_ID integer,
    IDGEN_START_ID integer,
    IDGEN_END_ID integer,
    USER_NAME varchar(250),
    PASSWORD varchar(250),
    APIKEY varchar(250),
    IS_INTERNAL_COLL boolean NOT NULL DEFAULT false,
    NWI_IDGEN_START_ID integer,
    NWI_IDGEN_END_ID integer
);

CREATE TABLE Collector_Server_Info (
    COLLECTOR_ID integer NOT NULL,
    COLLECTOR_IP varchar(250),
    IS_HTTP boolean,
    WEB_PORT integer,
    HAS_PROXY boolean,
    FAIL_OVER_INFO integer NOT NULL DEFAULT 1,
    PRIMARY KEY (COLLECTOR_ID, FAIL_OVER_INFO)
);

CREATE TABLE Collector_IPSLA_Count (
    COLLECTOR_ID integer PRIMARY KEY,
    IPSLA_COUNT integer
);

CREATE TABLE Collector_NCMDevice_Count (
    COLLECTOR_ID integer PRIMARY KEY,
    DEVICE_COUNT integer
);

CREATE TABLE Collector_IPAM_Count (
    COLLECTOR_ID integer PRIMARY KEY,
    IPAM_COUNT integer
);

CREATE TABLE Collector_SPM_Count (
    COLLECTOR_ID integer PRIMARY KEY,
    SPM_COUNT integer
);

CREATE TABLE ConfMetaTable (
    ID bigserial PRIMARY KEY,
    CONF_OBJECT bytea
);

CREATE TABLE SeqGenState (
    SEQNAME varchar(250) PRIMARY KEY,
    CURRENTBATCHEND bigint
);

CREATE TABLE CollectorBackUpConfig (
    TABLE_NAME varchar(250) PRIMARY KEY,
    SENT_ID bigint
);

CREATE TABLE CollectorFilesToSend (
    FILE_NAME varchar(250) NOT NULL,
    FILE_TYPE bigint NOT NULL,
    PRIMARY KEY (FILE_NAME, FILE_TYPE)
);

CREATE TABLE System_Properties (
    CATEGORY varchar(250),
    PARAMETER varchar(250) PRIMARY KEY,
    PARAMVALUE varchar(250)
);

-- task engine
CREATE TABLE TaskEngine_Task (
    TASK_NAME varchar(250) PRIMARY KEY,
    CLASS_NAME varchar(500)
);

CREATE TABLE Schedule (
    SCHEDULE_ID bigserial PRIMARY KEY,
    SCHEDULE_NAME varchar(250) NOT NULL UNIQUE
);

CREATE TABLE Periodic (
    SCHEDULE_ID bigint PRIMARY KEY REFERENCES Schedule (SCHEDULE_ID) ON DELETE CASCADE,
    TIME_PERIOD varchar(50),
    UNIT_OF_TIME varchar(50),
    START_DATE timestamp
);

-- devices, interfaces and their collectors (device IDs bigint: an OpManager Enterprise probe's ID range starts at
-- a multiple of 10000000000, ProbeDetailHandler.calculateRangeForProbe), IDGen holds the unique IDs that
-- interfaces, access points and sensors take (their base table in CollectorDataTables.xml)
CREATE TABLE IDGen (
    UNQ_ID bigint PRIMARY KEY
);

CREATE TABLE NetFlow_Router (
    ROUTER_ID bigint PRIMARY KEY,
    ROUTER_IP varchar(100),
    ROUTER_DISPLAYNAME varchar(250),
    FLOW_TYPE integer,
    CONSTRAINT NetFlow_Router_UK0 UNIQUE (ROUTER_IP)
);

CREATE TABLE NetFlow_Interface (
    INTERFACE_ID bigint PRIMARY KEY REFERENCES IDGen (UNQ_ID) ON DELETE CASCADE,
    ROUTER_ID bigint REFERENCES NetFlow_Router (ROUTER_ID) ON DELETE CASCADE,
    LINK_NAME varchar(250),
    INTERFACE_INDEX integer,
    STATE integer,
    SPEED bigint,
    OUT_SPEED bigint
);

CREATE TABLE NetFlow_APMAC (
    APMAC_ID bigint PRIMARY KEY REFERENCES IDGen (UNQ_ID) ON DELETE CASCADE,
    ROUTER_ID bigint REFERENCES NetFlow_Router (ROUTER_ID) ON DELETE CASCADE,
    STATE integer
);

CREATE TABLE NetFlow_NetworkInterface (
    INTERFACE_ID bigint PRIMARY KEY,
    STATE integer
);

CREATE TABLE NetFlow_Sensor (
    SENSOR_ID bigint PRIMARY KEY REFERENCES IDGen (UNQ_ID) ON DELETE CASCADE
);

CREATE TABLE NetFlow_DPI (
    SENSOR_ID bigint PRIMARY KEY,
    STATE integer
);

CREATE TABLE NetFlow_SSID (
    SSID_ID integer PRIMARY KEY
);

CREATE TABLE NetFlow_AS_Map (
    AS_ID integer PRIMARY KEY
);

CREATE TABLE Router_Snmp_Map (
    ROUTER_ID integer PRIMARY KEY
);

CREATE TABLE Snmp_Connection (
    SNMP_ID integer PRIMARY KEY
);

CREATE TABLE Router_CollectorMap (
    ROUTER_ID integer PRIMARY KEY,
    COLLECTOR_ID integer
);

CREATE TABLE NetWorkInterface_CollectorMap (
    INTERFACE_ID integer PRIMARY KEY,
    COLLECTOR_ID integer
);

CREATE TABLE DPIEngine_CollectorMap (
    SENSOR_ID integer PRIMARY KEY,
    COLLECTOR_ID integer
);

CREATE TABLE NFASensor_CollectorMap (
    SENSOR_ID integer PRIMARY KEY,
    COLLECTOR_ID integer
);

-- groups
CREATE TABLE GroupInfo (
    GROUP_ID integer PRIMARY KEY,
    GROUP_NAME varchar(250),
    GROUP_DESC varchar(500),
    ACTION integer
);

CREATE TABLE GroupCriteriaMap (
    GROUP_ID integer,
    ROUTER_NAME varchar(250),
    START_ADDR varchar(100),
    END_ADDR varchar(100),
    NETMASK varchar(100),
    ISINCLUDE varchar(20)
);

CREATE TABLE GroupRouterMap (
    GROUP_ID integer NOT NULL,
    ROUTER_ID integer NOT NULL,
    PRIMARY KEY (GROUP_ID, ROUTER_ID)
);

CREATE TABLE IPGroups (
    IP_GROUP_ID integer PRIMARY KEY
);

CREATE TABLE No_Device_IPGroups (
    IP_GROUP_ID integer PRIMARY KEY
);

CREATE TABLE GrpInterfaceID (
    IP_GROUP_ID integer NOT NULL,
    INTERFACE_ID integer NOT NULL,
    PRIMARY KEY (IP_GROUP_ID, INTERFACE_ID)
);

CREATE TABLE BusinessView (
    BUSS_ID integer PRIMARY KEY
);

CREATE TABLE BussView_CollectorMap (
    BUSS_ID integer NOT NULL,
    COLLECTOR_ID integer NOT NULL,
    PRIMARY KEY (BUSS_ID, COLLECTOR_ID)
);

CREATE TABLE AccessPointGroupInfo (
    APG_ID integer PRIMARY KEY
);

CREATE TABLE APGroup_CollectorMap (
    APG_ID integer NOT NULL,
    COLLECTOR_ID integer NOT NULL,
    PRIMARY KEY (APG_ID, COLLECTOR_ID)
);

CREATE TABLE SSIDGroupInfo (
    SSID_GROUP_ID integer PRIMARY KEY
);

CREATE TABLE SSIDGroup_CollectorMap (
    SSID_GROUP_ID integer NOT NULL,
    COLLECTOR_ID integer NOT NULL,
    PRIMARY KEY (SSID_GROUP_ID, COLLECTOR_ID)
);

-- alerts
CREATE TABLE Alert (
    ENTITY varchar(250) PRIMARY KEY,
    SOURCE varchar(250),
    SEVERITY integer,
    PREVSEVERITY integer,
    CATEGORY varchar(250),
    MESSAGE text,
    ALARMCODE varchar(250),
    DISPLAYNAME varchar(250),
    EVENTTYPE varchar(250),
    MODTIME bigint,
    WHO varchar(250),
    NOTES text
);

CREATE TABLE Event (
    SOURCE varchar(250),
    SEVERITY integer,
    ENTITY varchar(250),
    CATEGORY varchar(250),
    MESSAGE text,
    ALARMCODE varchar(250),
    DISPLAYNAME varchar(250),
    EVENTTYPE varchar(250),
    EVENTTIME bigint
);

CREATE TABLE AlertThreshold (
    THRESHOLD_ID integer PRIMARY KEY,
    PROFILE_ID integer,
    VALUE bigint,
    COUNT integer,
    TIME_PERIOD integer,
    COMPARATOR integer,
    SEVERITY integer
);

-- column order is the order of the files AcrossConfCustomHandler writes for the collectors
CREATE TABLE AlertProfileToDevice (
    APDEVICE_ID integer PRIMARY KEY,
    PROFILE_ID integer,
    DEVICE_ID integer
);

CREATE TABLE LinkDownAlertToDevice (
    PROFILE_ID integer NOT NULL,
    INTERFACE_ID integer NOT NULL,
    PRIMARY KEY (PROFILE_ID, INTERFACE_ID)
);

CREATE TABLE AggregatedAlertProfile (
    PROFILE_ID integer PRIMARY KEY,
    PROFILE_NAME varchar(250),
    PROFILE_DESC varchar(500),
    STATE integer,
    START_TIME bigint,
    PROFILE_START_TIME bigint,
    TIME_PERIOD bigint,
    TIME_PERIOD_UNIT integer,
    ONE_TIME boolean,
    EVERY_10MIN_ALERT boolean,
    SEVERITY integer,
    ACTION integer,
    CRITERIA_CONDITION integer,
    BUSS_START_TIME integer,
    BUSS_END_TIME integer,
    TIME_ZONE varchar(100),
    EXCLUDE_WEEKEND boolean
);

CREATE TABLE AggregatedAlertDeviceMap (
    DEVICE_MAP_ID integer PRIMARY KEY,
    DEVICE_TYPE integer,
    DEVICE_ID integer,
    LAST_GEN_TIME bigint,
    PROFILE_ID integer
);

-- users
CREATE TABLE AaaUser (
    USER_ID bigserial PRIMARY KEY,
    FIRST_NAME varchar(250),
    DESCRIPTION varchar(250),
    CREATEDTIME bigint
);

CREATE TABLE AaaLogin (
    LOGIN_ID bigserial PRIMARY KEY,
    USER_ID bigint NOT NULL REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    NAME varchar(250),
    DOMAINNAME varchar(250)
);

CREATE TABLE AaaAccount (
    ACCOUNT_ID bigserial PRIMARY KEY,
    LOGIN_ID bigint NOT NULL REFERENCES AaaLogin (LOGIN_ID) ON DELETE CASCADE,
    SERVICE_ID bigint,
    ACCOUNTPROFILE_ID bigint,
    CREATEDTIME bigint
);

CREATE TABLE AaaRole (
    ROLE_ID bigserial PRIMARY KEY,
    NAME varchar(250),
    DESCRIPTION varchar(250),
    PERMISSIONS text
);

CREATE TABLE AaaService (
    SERVICE_ID bigserial PRIMARY KEY,
    NAME varchar(250)
);

CREATE TABLE AaaAccountProfile (
    ACCOUNTPROFILE_ID bigserial PRIMARY KEY,
    NAME varchar(250)
);

CREATE TABLE AaaPassword (
    ACCOUNT_ID bigint PRIMARY KEY REFERENCES AaaAccount (ACCOUNT_ID) ON DELETE CASCADE,
    PASSWORD varchar(250),
    SALT varchar(100),
    ALGORITHM varchar(50)
);

CREATE TABLE AaaAuthorizedRole (
    ACCOUNT_ID bigint NOT NULL REFERENCES AaaAccount (ACCOUNT_ID) ON DELETE CASCADE,
    ROLE_ID bigint NOT NULL REFERENCES AaaRole (ROLE_ID) ON DELETE CASCADE,
    PRIMARY KEY (ACCOUNT_ID, ROLE_ID)
);

CREATE TABLE AaaUserProperty (
    USER_ID bigint NOT NULL REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    PROP_NAME varchar(250) NOT NULL,
    PROP_VALUE varchar(250),
    PRIMARY KEY (USER_ID, PROP_NAME)
);

CREATE TABLE AaaAccountStatus (
    ACCOUNT_ID bigint PRIMARY KEY REFERENCES AaaAccount (ACCOUNT_ID) ON DELETE CASCADE,
    STATUS varchar(50),
    EXPIREAT bigint,
    UPDATEDTIME bigint
);

CREATE TABLE User_TZone (
    USER_ID bigint PRIMARY KEY REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    ZONE_ID varchar(100)
);

CREATE TABLE UserModuleMap (
    USER_ID bigint NOT NULL REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    MODULE_KEY varchar(250) NOT NULL,
    VISIBLE boolean,
    PRIMARY KEY (USER_ID, MODULE_KEY)
);

CREATE TABLE NotificationTemplate (
    USER_ID bigint
);

-- dashboards and widgets
CREATE TABLE NFADashboard (
    DASHBOARD_ID bigserial PRIMARY KEY,
    DASHBOARD_NAME varchar(250)
);

CREATE TABLE WidgetDataSource (
    DATASOURCEID bigserial PRIMARY KEY,
    DATASOURCENAME varchar(250)
);

CREATE TABLE WidgetAssociation (
    ASSOCIATIONID bigserial PRIMARY KEY,
    DASHBOARDID bigint,
    WIDGETID bigint,
    NAME varchar(250)
);

CREATE TABLE NFAWidgetInfo (
    ASSOCIATIONID bigint PRIMARY KEY,
    RESOURCE_TYPE varchar(100),
    DEVICE_ID bigint,
    WIDGET_TYPE varchar(100),
    IN_OUT varchar(10),
    COLLECTOR_ID integer
);

-- top dashboard
CREATE TABLE TopDboardMetaTable (
    LOOKUP_TABLENAME varchar(250) PRIMARY KEY,
    END_INDEX bigint
);

CREATE TABLE TopDboard6HourMetaTable (
    LOOKUP_TABLENAME varchar(250) PRIMARY KEY,
    END_INDEX bigint
);

CREATE TABLE TopDboard24HourMetaTable (
    LOOKUP_TABLENAME varchar(250) PRIMARY KEY,
    END_INDEX bigint
);

CREATE TABLE ProtocolMap (
    PROT_ID integer PRIMARY KEY,
    PROTOCOLNAME varchar(100)
);

CREATE TABLE ApplicationNames (
    APP_NAME varchar(250) PRIMARY KEY,
    APP_TYPE integer
);

CREATE TABLE SrcIf10Min (
    SRC_IF integer,
    OCTETS bigint,
    PACKETS bigint,
    COLLECTION_TIME timestamp
);

CREATE TABLE DstIf10Min (
    DST_IF integer,
    OCTETS bigint,
    PACKETS bigint,
    COLLECTION_TIME timestamp
);

CREATE TABLE Conv10Min (
    IF_ID integer,
    SRC_ADDR inet,
    DST_ADDR inet,
    APP_ID integer,
    APP_NAME varchar(250),
    PROT_ID integer,
    DSCP integer,
    OCTETS bigint,
    PACKETS bigint,
    COLLECTION_TIME timestamp
);

-- OpManager Enterprise central and probe
CREATE TABLE ProbeDetails (
    PROBEID bigint PRIMARY KEY,
    PROBENAME varchar(250)
);

CREATE TABLE NFARegionalProperties (
    PROBE_ID bigint
);

CREATE TABLE NFARegionalCountDetails (
    PROBE_ID bigint
);

CREATE TABLE ProbeBackUpConfig (
    TABLE_NAME varchar(250) PRIMARY KEY,
    SENT_ID bigint
);

CREATE TABLE OPMToNFAMapping (
    MOID bigint PRIMARY KEY
);

CREATE TABLE MANAGEDOBJECTID (
    MOID bigint PRIMARY KEY
);

CREATE TABLE Router_ProbeMap (
    ROUTER_ID bigint PRIMARY KEY REFERENCES NetFlow_Router (ROUTER_ID) ON DELETE CASCADE,
    PROBE_ID bigint
);

CREATE TABLE NFASensor_ProbeMap (
    SENSOR_ID bigint PRIMARY KEY REFERENCES NetFlow_Sensor (SENSOR_ID) ON DELETE CASCADE,
    PROBE_ID bigint
);

CREATE TABLE NFAProbeIDMigrationTableList (
    ID bigint PRIMARY KEY,
    LOOKUP_TABLENAME varchar(250),
    METATABLE_NAME varchar(250),
    TABLE_NAME varchar(250),
    EXECUTION_TYPE integer,
    STATUS integer,
    ERROR_TRACE varchar(600),
    ERROR_QUERY text
);

CREATE TABLE RawMetaTable (
    LOOKUP_TABLENAME varchar(250) PRIMARY KEY,
    DEVICE_ID bigint
);

CREATE TABLE QoSFlow_MetaTable (
    LOOKUP_TABLENAME varchar(250) PRIMARY KEY,
    DEVICE_ID bigint
);

CREATE TABLE WLCFlow_MetaTable (
    LOOKUP_TABLENAME varchar(250) PRIMARY KEY,
    DEVICE_ID bigint
);

CREATE TABLE NFAProbeIDRange (
    TYPE bigint PRIMARY KEY,
    CALCULATED_ADD_VALUE bigint
);

CREATE TABLE NetFlow_Interface_Backup (
    INTERFACE_ID bigint PRIMARY KEY
);

CREATE TABLE NetFlow_APMAC_Backup (
    APMAC_ID bigint PRIMARY KEY
);

CREATE TABLE ScheduleDetails (
    SCHEDULE_NAME varchar(250) PRIMARY KEY,
    SCHEDULE_SOURCE varchar(100)
);

-- host stand-ins
CREATE TABLE ManagedModuleEntity (
    MODULE_ID integer NOT NULL,
    ENTITY_ID varchar(250) NOT NULL,
    PRIMARY KEY (MODULE_ID, ENTITY_ID)
);

-- the host's mail server table: a collector names it only when it loads the Central Server's mail settings (its
-- triggers are switched off around the load), the settings themselves go through RelationalMailServer
CREATE TABLE MailServer (
);

CREATE TABLE MailServerSettings (
    SETTINGS_ID integer NOT NULL,
    PROP_NAME varchar(100) NOT NULL,
    PROP_VALUE varchar(500),
    PRIMARY KEY (SETTINGS_ID, PROP_NAME)
);
