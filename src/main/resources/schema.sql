-- Tables and stored procedures that the service calls. Loaded by db-setup.sh.

CREATE TABLE IF NOT EXISTS counties (
	id INT AUTO_INCREMENT PRIMARY KEY,
	county_name VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS tax_collectors (
	id INT AUTO_INCREMENT PRIMARY KEY,
	county_id INT NOT NULL,
	extractor_name VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS orders (
	id INT AUTO_INCREMENT PRIMARY KEY,
	file_number VARCHAR(100),
	user_id INT,
	county VARCHAR(100),
	county_id INT,
	buyers TEXT,
	sellers TEXT,
	transaction_type INT,
	note TEXT,
	third_party_id VARCHAR(100),
	due_date DATE,
	address TEXT,
	legal TEXT,
	json_request LONGTEXT,
	final_json LONGTEXT
);

CREATE TABLE IF NOT EXISTS parcels (
	id INT AUTO_INCREMENT PRIMARY KEY,
	order_id INT NOT NULL,
	county_id INT,
	cad_property_id VARCHAR(100),
	input_table_name VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS fast_track_cert_auth (
	id INT PRIMARY KEY,
	token VARCHAR(255)
);
-- One tax entry per parcel, bill year and CAD office code.
CREATE TABLE IF NOT EXISTS parcel_tax_juri_info (
	id INT AUTO_INCREMENT PRIMARY KEY,
	parcel_id INT NOT NULL,
	bill_year INT NOT NULL,
	total_due VARCHAR(50),
	penalty VARCHAR(50),
	tax_amount VARCHAR(50),
	estimated_tax_without_exemption VARCHAR(50),
	balance VARCHAR(50),
	next_balance VARCHAR(50),
	cad_office_code VARCHAR(50) NOT NULL,
	UNIQUE KEY parcel_year_office (parcel_id, bill_year, cad_office_code)
);

INSERT IGNORE INTO fast_track_cert_auth (id, token) VALUES (1, 'none');

DELIMITER $$

CREATE OR REPLACE PROCEDURE GetFullOrders(IN pageSize INT, IN pageNo INT)
BEGIN
	DECLARE skipped INT DEFAULT (pageNo - 1) * pageSize;
	SELECT * FROM orders ORDER BY id LIMIT pageSize OFFSET skipped;
END$$

CREATE OR REPLACE PROCEDURE GetOrderDetailsByUser(IN userid INT, IN pageSize INT, IN pageNo INT)
BEGIN
	DECLARE skipped INT DEFAULT (pageNo - 1) * pageSize;
	SELECT * FROM orders WHERE user_id = userid ORDER BY id LIMIT pageSize OFFSET skipped;
END$$

CREATE OR REPLACE PROCEDURE SoftproCreateOrder(IN county VARCHAR(100), IN transactionId VARCHAR(100),
	IN buyers TEXT, IN sellers TEXT, IN transactionType INT, IN note TEXT, IN thirdPartyId VARCHAR(100),
	IN dueDate DATE, IN address TEXT, IN legal TEXT, IN jsonRequest LONGTEXT)
BEGIN
	INSERT INTO orders (file_number, county, county_id, buyers, sellers, transaction_type, note,
		third_party_id, due_date, address, legal, json_request)
	VALUES (transactionId, county, (SELECT MIN(id) FROM counties WHERE county_name = county), buyers, sellers,
		transactionType, note, thirdPartyId, dueDate, address, legal, jsonRequest);
END$$

CREATE OR REPLACE PROCEDURE SoftproCreateOrder1(IN county VARCHAR(100), IN transactionId VARCHAR(100),
	IN buyers TEXT, IN sellers TEXT, IN transactionType INT, IN note TEXT, IN thirdPartyId VARCHAR(100),
	IN dueDate DATE, IN address TEXT, IN legal TEXT, IN jsonRequest LONGTEXT, OUT p_order_id INT)
BEGIN
	CALL SoftproCreateOrder(county, transactionId, buyers, sellers, transactionType, note, thirdPartyId,
		dueDate, address, legal, jsonRequest);
	SET p_order_id = LAST_INSERT_ID();
END$$

CREATE OR REPLACE PROCEDURE UpdateParcelTaxJuriInfo(IN parcelId INT, IN billYear INT, IN totalDue VARCHAR(50),
	IN penalty VARCHAR(50), IN taxAmount VARCHAR(50), IN estimatedTaxWithoutExemption VARCHAR(50),
	IN balance VARCHAR(50), IN nextBalance VARCHAR(50), IN cadOfficeCode VARCHAR(50))
BEGIN
	INSERT INTO parcel_tax_juri_info (parcel_id, bill_year, total_due, penalty, tax_amount,
		estimated_tax_without_exemption, balance, next_balance, cad_office_code)
	VALUES (parcelId, billYear, totalDue, penalty, taxAmount, estimatedTaxWithoutExemption, balance,
		nextBalance, cadOfficeCode)
	ON DUPLICATE KEY UPDATE total_due = VALUES(total_due), penalty = VALUES(penalty),
		tax_amount = VALUES(tax_amount),
		estimated_tax_without_exemption = VALUES(estimated_tax_without_exemption),
		balance = VALUES(balance), next_balance = VALUES(next_balance);
END$$

CREATE OR REPLACE PROCEDURE InsertParcelInfo(IN p_order_id INT, IN p_input_cad_property_id VARCHAR(100),
	IN p_input_table_name VARCHAR(100), OUT p_new_parcel_id INT)
BEGIN
	INSERT INTO parcels (order_id, county_id, cad_property_id, input_table_name)
	SELECT id, county_id, p_input_cad_property_id, p_input_table_name FROM orders WHERE id = p_order_id;
	SET p_new_parcel_id = IF(ROW_COUNT() > 0, LAST_INSERT_ID(), 0);
END$$

DELIMITER ;
