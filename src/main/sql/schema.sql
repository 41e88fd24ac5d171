-- Tables that UserDAO reads and the stored function that TransactionDAO calls.

CREATE TABLE gen_ug (
	ug_id integer PRIMARY KEY,
	ug_name varchar(100) NOT NULL,
	-- the TOTP key is the SHA-1 digest of this value
	passwd varchar(100)
);

CREATE TABLE sendlist (
	sendlist_id integer PRIMARY KEY,
	authoriser integer NOT NULL REFERENCES gen_ug (ug_id),
	authorised boolean NOT NULL DEFAULT false
);

-- Authorises a send list that is not yet authorised and belongs to the authoriser: status 0.
-- Otherwise nothing changes and the status is 1. The send list id is the transaction id.
CREATE FUNCTION authorise_transaction(p_authoriser numeric, p_sendlist numeric,
		OUT transaction_id numeric, OUT status numeric) AS $$
BEGIN
	UPDATE sendlist SET authorised = true
		WHERE sendlist_id = p_sendlist AND authoriser = p_authoriser AND NOT authorised;
	transaction_id := p_sendlist;
	status := CASE WHEN FOUND THEN 0 ELSE 1 END;
END;
$$ LANGUAGE plpgsql;
