-- Report database schema for PostgreSQL (mapping: src/main/resources/de/vw/exam/client/report/
-- datamodel/ReportModel.hbm.xml). Run with search_path set to the target schema.
-- File contents (logfiles, attachments, measurement and replay data) are large objects (oid).

CREATE SEQUENCE hibernate_sequence;

CREATE TABLE project (
    id bigint PRIMARY KEY,
    name varchar(255),
    description text,
    parent_id bigint REFERENCES project (id)
);

CREATE TABLE userrole (
    id bigint PRIMARY KEY,
    name varchar(255) NOT NULL,
    description text,
    isrole boolean NOT NULL DEFAULT false,
    UNIQUE (name, isrole)
);

CREATE TABLE userauthorization (
    id bigint PRIMARY KEY,
    project_id bigint NOT NULL REFERENCES project (id),
    userrole_id bigint NOT NULL REFERENCES userrole (id),
    authority varchar(20)
);

CREATE TABLE metadatanamespace (
    id bigint PRIMARY KEY,
    name varchar(255)
);

CREATE TABLE project_metadatanamespace (
    project_id bigint NOT NULL REFERENCES project (id),
    metadatanamespace_id bigint NOT NULL REFERENCES metadatanamespace (id),
    PRIMARY KEY (project_id, metadatanamespace_id)
);

CREATE TABLE metadataconfiguration (
    id bigint PRIMARY KEY,
    name varchar(255)
);

CREATE TABLE metadataconfigurationliteral (
    metadataconfiguration_id bigint NOT NULL REFERENCES metadataconfiguration (id),
    position integer NOT NULL,
    literal text,
    PRIMARY KEY (metadataconfiguration_id, position)
);

-- deleting a configuration removes its assignments
CREATE TABLE metadataconfigurationassignment (
    id bigint PRIMARY KEY,
    metadatanamespace_id bigint NOT NULL REFERENCES metadatanamespace (id),
    metadataconfiguration_id bigint NOT NULL REFERENCES metadataconfiguration (id) ON DELETE CASCADE,
    mandatory boolean
);

CREATE TABLE report (
    id bigint PRIMARY KEY,
    name varchar(255),
    description text,
    uuid varchar(255),
    uuidsourceversion varchar(255),
    version varchar(255),
    testsuite varchar(255),
    state varchar(255),
    datarepositorylink text,
    isprotected boolean,
    isrunning boolean,
    iscollection boolean,
    valuation varchar(20),
    initialvaluation varchar(20),
    timelongvalue bigint,
    logfile oid,
    project_id bigint NOT NULL REFERENCES project (id)
);

CREATE TABLE grp (
    id bigint PRIMARY KEY,
    name varchar(255),
    description text,
    executiontime varchar(255),
    state varchar(255),
    serialize integer,
    valuation varchar(20),
    initialvaluation varchar(20),
    timelongvalue bigint,
    parent_id bigint REFERENCES grp (id),
    report_id bigint NOT NULL REFERENCES report (id)
);

-- testtype: 1 Test, 2 AdminTest
CREATE TABLE test (
    id bigint PRIMARY KEY,
    testtype integer NOT NULL,
    name varchar(255),
    description text,
    testcaseid varchar(255),
    testcomment text,
    valuationcomment text,
    executiontime varchar(255),
    state varchar(255),
    serialize integer,
    valuation varchar(20),
    initialvaluation varchar(20),
    timelongvalue bigint,
    logfile oid,
    grp_id bigint NOT NULL REFERENCES grp (id)
);

-- subtesttype: 1 SimpleSubtest, 2 CommentSubtest, 3 NewSubtest, 4 FreeSubtest, 5 TableSubtest;
-- data: the labelled items of the subtest as text
CREATE TABLE subtest (
    id bigint PRIMARY KEY,
    subtesttype integer NOT NULL,
    name varchar(255),
    state varchar(255),
    valuation varchar(20),
    initialvaluation varchar(20),
    valuationcomment text,
    data text,
    timelongvalue bigint,
    test_id bigint NOT NULL REFERENCES test (id)
);

CREATE TABLE valuationhistory (
    id bigint PRIMARY KEY,
    oldvaluation varchar(20),
    newvaluation varchar(20),
    username varchar(255),
    valuationcomment text,
    timelongvalue bigint,
    test_id bigint NOT NULL REFERENCES test (id),
    subtest_id bigint REFERENCES subtest (id)
);

CREATE TABLE testrunitem (
    id bigint PRIMARY KEY,
    sequencename text,
    sequencedescription text,
    parametersetname text,
    parametersetdescription text,
    callstack integer,
    test_id bigint NOT NULL REFERENCES test (id)
);

CREATE TABLE error (
    id bigint PRIMARY KEY,
    name varchar(255),
    description text,
    timelongvalue bigint,
    test_id bigint REFERENCES test (id),
    report_id bigint REFERENCES report (id)
);

CREATE TABLE modelmessage (
    id bigint PRIMARY KEY,
    name varchar(255),
    description text,
    valuation varchar(20),
    timelongvalue bigint,
    report_id bigint NOT NULL REFERENCES report (id)
);

CREATE TABLE statisticdataitem (
    id bigint PRIMARY KEY,
    label text,
    itemvalue text,
    serialize integer,
    report_id bigint NOT NULL REFERENCES report (id)
);

CREATE TABLE attachment (
    id bigint PRIMARY KEY,
    name varchar(255),
    description text,
    uuid varchar(255),
    attachdata oid,
    report_id bigint REFERENCES report (id),
    test_id bigint REFERENCES test (id),
    subtest_id bigint REFERENCES subtest (id)
);

CREATE TABLE measurement (
    id bigint PRIMARY KEY,
    name varchar(255),
    description text,
    measurementtype varchar(255),
    timelongvalue bigint,
    data oid,
    report_id bigint REFERENCES report (id),
    test_id bigint REFERENCES test (id)
);

CREATE TABLE metadata (
    id bigint PRIMARY KEY,
    category text,
    exportflag boolean,
    report_id bigint REFERENCES report (id),
    test_id bigint REFERENCES test (id),
    measurement_id bigint REFERENCES measurement (id),
    parent_id bigint REFERENCES metadata (id)
);

CREATE TABLE metadataitem (
    id bigint PRIMARY KEY,
    label text,
    itemvalue text,
    serialize integer,
    metadata_id bigint NOT NULL REFERENCES metadata (id)
);

CREATE TABLE teachdata (
    id bigint PRIMARY KEY,
    testsuite varchar(255),
    report_id bigint NOT NULL REFERENCES report (id)
);

CREATE TABLE teachdataitem (
    id bigint PRIMARY KEY,
    identifier text,
    testname text,
    callstack text,
    filename text,
    data oid,
    teachdata_id bigint NOT NULL REFERENCES teachdata (id)
);

CREATE TABLE measuredata (
    id bigint PRIMARY KEY,
    name varchar(255),
    description text,
    timelongvalue bigint,
    report_id bigint REFERENCES report (id),
    test_id bigint REFERENCES test (id)
);

-- data: the serialized double[] of the values
CREATE TABLE signal (
    id bigint PRIMARY KEY,
    label varchar(4000),
    groupname varchar(4000),
    data bytea,
    measuredata_id bigint REFERENCES measuredata (id),
    measurement_id bigint REFERENCES measurement (id)
);

CREATE TABLE measureview (
    id bigint PRIMARY KEY,
    name varchar(255),
    showinreport boolean,
    showlegend boolean,
    showmultiplesystems boolean,
    showsignalsseparate boolean,
    measuredata_id bigint REFERENCES measuredata (id),
    measurement_id bigint REFERENCES measurement (id)
);

CREATE TABLE signalsystem (
    id bigint PRIMARY KEY,
    systemname varchar(255),
    rangemin double precision,
    rangemax double precision,
    measureview_id bigint NOT NULL REFERENCES measureview (id)
);

CREATE TABLE signalview (
    id bigint PRIMARY KEY,
    enabled boolean,
    signal_id bigint REFERENCES signal (id),
    signalsystem_id bigint REFERENCES signalsystem (id)
);

CREATE TABLE tracecursor (
    id bigint PRIMARY KEY,
    freemode boolean,
    maincursorstate boolean,
    maincursorx double precision,
    maincursory double precision,
    tracecursorstate boolean,
    tracecursorx double precision,
    tracecursory double precision,
    mainsignal_id bigint REFERENCES signalview (id),
    tracesignal_id bigint REFERENCES signalview (id),
    measureview_id bigint UNIQUE REFERENCES measureview (id)
);

CREATE INDEX project_parent_idx ON project (parent_id);
CREATE INDEX userauthorization_project_idx ON userauthorization (project_id);
CREATE INDEX report_project_idx ON report (project_id);
CREATE INDEX grp_report_idx ON grp (report_id);
CREATE INDEX grp_parent_idx ON grp (parent_id);
CREATE INDEX test_grp_idx ON test (grp_id);
CREATE INDEX test_testcaseid_idx ON test (testcaseid);
CREATE INDEX subtest_test_idx ON subtest (test_id);
CREATE INDEX valuationhistory_test_idx ON valuationhistory (test_id);
CREATE INDEX testrunitem_test_idx ON testrunitem (test_id);
CREATE INDEX error_report_idx ON error (report_id);
CREATE INDEX error_test_idx ON error (test_id);
CREATE INDEX modelmessage_report_idx ON modelmessage (report_id);
CREATE INDEX attachment_test_idx ON attachment (test_id);
CREATE INDEX metadata_report_idx ON metadata (report_id);
CREATE INDEX metadata_test_idx ON metadata (test_id);
CREATE INDEX metadata_parent_idx ON metadata (parent_id);
CREATE INDEX metadataitem_metadata_idx ON metadataitem (metadata_id);
CREATE INDEX signal_measuredata_idx ON signal (measuredata_id);
CREATE INDEX signal_measurement_idx ON signal (measurement_id);
CREATE INDEX signalview_signalsystem_idx ON signalview (signalsystem_id);

-- The root project of the database. The role 'everyone' may read it; the login that loads this
-- file administers it.
INSERT INTO project (id, name, description) VALUES (nextval('hibernate_sequence'), 'root', 'Root project');
INSERT INTO userrole (id, name, description, isrole)
    VALUES (nextval('hibernate_sequence'), 'everyone', 'All users', true);
INSERT INTO userrole (id, name, description, isrole)
    VALUES (nextval('hibernate_sequence'), lower(current_user), 'Administrator', false);
INSERT INTO userauthorization (id, project_id, userrole_id, authority)
    SELECT nextval('hibernate_sequence'), p.id, r.id, CASE WHEN r.isrole THEN 'READ' ELSE 'ADMIN' END
    FROM project p, userrole r WHERE p.parent_id IS NULL;
