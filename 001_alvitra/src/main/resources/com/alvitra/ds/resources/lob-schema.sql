-- The dataspace of the BLOBs and CLOBs of the store (LobManager). Their bytes are kept in blocks
-- of the lobs file of the store; these tables tell which lobs exist and which blocks hold them.
-- Each statement ends with a semicolon at the end of its last line.
CREATE DATASPACE SYS_LOBS;
-- One row per lob: its length (bytes of a BLOB, characters of a CLOB) and its type (30 BLOB,
-- 40 CLOB).
CREATE LOGGED TABLE SYS_LOBS.LOB_IDS (LOB_ID BIGINT PRIMARY KEY, LOB_LENGTH BIGINT,
  LOB_TYPE INT);
-- One row per run of blocks of a lob: PART_OFFSET is the number of the first block of the run
-- within the lob, BLOCK_ADDR its number in the lobs file, BLOCK_COUNT the length of the run.
CREATE LOGGED TABLE SYS_LOBS.LOB_PARTS (LOB_ID BIGINT, PART_OFFSET INT, BLOCK_ADDR INT,
  BLOCK_COUNT INT, PRIMARY KEY (LOB_ID, PART_OFFSET));
